/*
 * Returns at once, with no screen of its own, a legacy shortcut result: an intent that opens
 * HomeActivity, a name from aug_shortcut and the sh_appdrawer icon resource.
 */
package g.app.gl.al

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.gl.dialog.R
import g.app.gl.al.activity.HomeActivity

/**
 * Answers CREATE_SHORTCUT with a shortcut that opens the launcher's home.
 */
class Shortcuts : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The EXTRA_SHORTCUT_* extras are deprecated, so the warning is suppressed.
        @Suppress("DEPRECATION")
        setResult(RESULT_OK, Intent()
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(this, HomeActivity::class.java))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.aug_shortcut))
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.sh_appdrawer)))
        finish()
    }
}
