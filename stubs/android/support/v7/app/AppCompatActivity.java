// Replacement for the support library's AppCompatActivity: a platform Activity whose "support" action bar and
// fragment manager are the platform ones. Screens using a Toolbar need a theme without a window action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    /**
     * Gives the platform fragment manager, not the support one.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
