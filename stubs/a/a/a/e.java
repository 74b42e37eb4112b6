// Stand-in for the rate-prompt library's preference helper (members under the short names the app
// calls): its SharedPreferences file "android_rate_pref_file".
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {

    private e() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /** An editor of the rate preferences. */
    public static SharedPreferences.Editor a(Context context) {
        return preferences(context).edit();
    }

    /** How often the app was launched. */
    public static int c(Context context) {
        return preferences(context).getInt("android_rate_launch_times", 0);
    }
}
