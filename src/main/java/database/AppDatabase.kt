package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The launcher's one SQLite database. Every open is matched by a close; the database stays open
 * until the last user closes it, so a receiver or dialog can open and close it while the home
 * screen keeps using it.
 */
object AppDatabase {
    @JvmField
    val instance: AppDatabase = this

    private var helper: SQLiteOpenHelper? = null
    private var users = 0

    @Synchronized
    fun open(context: Context) {
        if (helper == null) helper = Helper(context.applicationContext)
        users++
    }

    @Synchronized
    fun close() {
        if (users > 0 && --users == 0) {
            helper!!.close()
            helper = null
        }
    }

    fun getDatabase(): SQLiteDatabase = helper!!.writableDatabase

    fun getHideDatabase(): SQLiteDatabase = getDatabase()

    fun getLockedAppsDatabase(): SQLiteDatabase = getDatabase()

    fun getSwipeDatabase(): SQLiteDatabase = getDatabase()

    fun getDragDropDatabase(): SQLiteDatabase = getDatabase()

    fun getFolderDatabase(): SQLiteDatabase = getDatabase()

    private class Helper(context: Context) : SQLiteOpenHelper(context, "launcher.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE hide (name TEXT)")
            db.execSQL("CREATE TABLE lockedapps (name TEXT)")
            db.execSQL("CREATE TABLE swipe (name TEXT, pname TEXT)")
            // pageid is the home page number, or the id of the home folder holding the item; x
            // orders the items inside a folder.
            db.execSQL("CREATE TABLE drag_drop_table (id INTEGER PRIMARY KEY AUTOINCREMENT, pname TEXT, cname TEXT, " +
                    "current_icon BLOB, icon BLOB, label TEXT, pageid TEXT, x INTEGER DEFAULT 0, y INTEGER DEFAULT 0, " +
                    "spanx INTEGER DEFAULT 1, spany INTEGER DEFAULT 1, widgetid INTEGER DEFAULT -1, padding INTEGER DEFAULT 0)")
            db.execSQL("CREATE TABLE drag_drop_folder_table (id TEXT)")
            db.execSQL("CREATE TABLE folderapps (id INTEGER, pname TEXT)")
            db.execSQL("CREATE TABLE folder (id INTEGER PRIMARY KEY, name TEXT)")
            db.execSQL("CREATE TABLE forgot (qn INTEGER, custom TEXT)")
            db.execSQL("CREATE TABLE forgotans (ans TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
