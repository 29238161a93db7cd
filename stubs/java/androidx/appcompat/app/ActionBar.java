// Stand-in for appcompat's ActionBar over the platform's, with the two members the camera panel
// calls under their shortened names: s(true) shows the home button as up, t() shows the bar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void s(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void t() {
        bar.show();
    }
}
