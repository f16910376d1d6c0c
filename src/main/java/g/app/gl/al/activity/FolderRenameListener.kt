/*
 * Handles the name submitted from the folder rename dialog. An unchanged name is accepted as is,
 * and a name containing one of the listed characters is rejected with an error. An empty name
 * falls back to a default folder label. The current title is set, then the row is updated in
 * either the drag-drop table or the folder table, depending on the open folder's id. The matching
 * view is refreshed and the drawer items are reloaded.
 */
package g.app.gl.al.activity

import app.gl.dialog.AppSettings
import app.gl.dialog.NameInputDialog
import app.gl.dialog.R
import database.AppDatabase

class FolderRenameListener(private val originalName: String, private val activity: HomeActivity) : NameInputDialog.OnNameSubmitListener {
    override fun onSubmit(name: String): Boolean {
        // An unchanged name returns true without writing to the database or refreshing anything.
        if (originalName == name) {
            return true
        }
        //Name can not contain some chars!
        if (name.contains("[") || name.contains("]") || name.contains("!")) {
            activity.folderHost.showError(activity.getString(R.string.folder_name_rule))
            return false
        }

        // For an empty input, both label and finalName become the folder_no_name string, so the
        // blank name is replaced everywhere.
        val label = if (name == "") {
            activity.getString(R.string.folder_no_name)
        } else {
            name
        }
        val finalName = if (name == "") {
            label
        } else {
            // Doubles single quotes, so "Bob's" becomes "Bob''s", for updateFolder only. The title
            // and the bound UPDATEs below take the unescaped label instead.
            name.replace("'", "''")
        }

        activity.setCurrentFolderName(label)
        // Special ids are stored in drag_drop_table keyed by pname; other folders are stored in
        // the folder table keyed by id. Only the second branch notifies appChangeHandler.
        if (HomeActivity.isSpecialId(AppSettings.instance.openFolderId)) {
            AppDatabase.instance.getDragDropDatabase().execSQL("UPDATE drag_drop_table SET label=? WHERE pname=?", arrayOf<Any?>(label, AppSettings.instance.openFolderId))
            activity.refreshGrid()
        } else {
            AppDatabase.instance.getFolderDatabase().execSQL("UPDATE folder SET name=? WHERE id=?", arrayOf<Any?>(label, AppSettings.instance.openFolderId))
            activity.refreshFolder()
            // appChangeHandler must already be set when a regular folder is renamed, or the !!
            // throws.
            AppSettings.instance.appChangeHandler!!.updateFolder(AppSettings.instance.openFolderId, AppSettings.instance.drawerTag, null, finalName, false)
        }
        activity.reloadDrawerItems()
        return true
    }
}
