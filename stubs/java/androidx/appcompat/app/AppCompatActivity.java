// Stand-in for appcompat's AppCompatActivity (an AAR whose resources Debian's aapt can't build):
// hands the support action bar on to the platform's.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper comes on each call, where appcompat returns the same ActionBar each time.
        return bar == null ? null : new ActionBar(bar);
    }
}
