/*
 * Declares IconPackTask, whose only member is an empty Callback interface.
 */
package tasks

class IconPackTask {
    interface Callback
}
