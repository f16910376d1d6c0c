package layout

import model.ItemInfo

/**
 * One row of drag_drop_table as the home page shows it; a widget has a widgetId of 0 or more.
 */
class HomeItem(
    val id: Long, val packageName: String, val className: String?, val label: String?,
    val x: Int, val y: Int, val spanX: Int, val spanY: Int,
    val widgetId: Int, val padding: Boolean, val icon: ByteArray?
) {
    val info = ItemInfo()
}

/**
 * The home page's items in memory.
 */
object HomeLayoutStore {
    @JvmField
    val instance: HomeLayoutStore = this

    val items: MutableList<HomeItem> = ArrayList()

    @Synchronized
    fun removePackage(packageName: String) {
        items.removeAll { it.packageName == packageName }
    }
}
