package app.gl.dialog

import database.AppDatabase

/**
 * The keys of the apps the user hid, read from the hide table.
 */
object HiddenAppStore {
    @JvmField
    val instance: HiddenAppStore = this

    /** A new list on every read, so callers may change it. */
    val hiddenPackages: MutableList<String>
        get() {
            val keys = ArrayList<String>()
            val cursor = AppDatabase.getHideDatabase().rawQuery("SELECT name FROM hide", null)
            while (cursor.moveToNext()) keys.add(cursor.getString(0))
            cursor.close()
            return keys
        }
}
