/*
 * Null and row-count checks for cursors; isEmpty is true for a null cursor or for one with zero
 * rows.
 */
package database

import android.database.Cursor

object CursorUtils {
    @JvmStatic
    fun isValid(cursor: Cursor?): Boolean = cursor != null

    @JvmStatic
    fun hasRows(cursor: Cursor?): Boolean = cursor != null && cursor.count > 0

    @JvmStatic
    fun isEmpty(cursor: Cursor?): Boolean = !hasRows(cursor)
}
