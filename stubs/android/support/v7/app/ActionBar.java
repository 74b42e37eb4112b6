// Stand-in for the support library's ActionBar (its members under the short names the app calls),
// handing each call on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or leaves out a custom view. */
    public void c(boolean show) {
        bar.setDisplayShowCustomEnabled(show);
    }

    /** Shows the home button as an Up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable (it reports android.R.id.home). */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
