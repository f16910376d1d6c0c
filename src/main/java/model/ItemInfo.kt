package model

/**
 * An item placed by the user: an app, a shortcut or a widget. userId is null for the own profile.
 */
class ItemInfo {
    var packageName: String? = null
    var className: String? = null
    var userId: Long? = null
    var isDisabled = false
    var label: String? = null
    var shortcutId: String? = null
}
