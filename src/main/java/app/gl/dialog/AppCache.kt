package app.gl.dialog

/**
 * The launcher's apps and folders held in memory: the installed apps as last loaded, the folder
 * names by id and the badge counts by app key.
 */
object AppCache {
    @JvmField
    val instance: AppCache = this

    val apps: MutableList<AppDetail> = ArrayList()
    val folders: MutableMap<String, String> = LinkedHashMap()
    val badges: MutableMap<String, Int> = HashMap()

    @Synchronized
    fun removeApp(packageName: String) {
        apps.removeAll { it.packageName == packageName }
        badges.remove(packageName)
    }

    @Synchronized
    fun evictFolder(id: String) {
        folders.remove(id)
    }
}
