// Stand-in for the rate-prompt library's settings object (members under the short names the app
// calls): one instance per application holding the prompt's settings; the prompt itself is not shown.
package a.a.a;

import android.content.Context;

public final class a_2 {
    private static a_2 instance;

    /** Days after installation before the prompt. */
    public int c;
    /** Launches before the prompt. */
    public int d;
    /** Days before the prompt comes back after "later". */
    public int e_3;
    /** The prompt's dialog options. */
    public final c b_3 = new c();
    /** The application context, whose preferences hold the install date and launch count. */
    public Context a_5;

    private a_2(Context appContext) {
        a_5 = appContext;
    }

    public static synchronized a_2 a(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.a_5 != appContext) {
            instance = new a_2(appContext);
        }
        return instance;
    }
}
