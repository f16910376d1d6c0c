// Stand-in for the support library's compat activity, which no registry here serves: a plain
// base over android.app.Activity whose getActionBarSupport() returns the platform action bar.
package e;

import android.app.ActionBar;
import android.app.Activity;

public class ActivityBase extends Activity {
    public ActionBar getActionBarSupport() {
        return getActionBar();
    }
}
