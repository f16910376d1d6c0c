/*
 * Declares BackupTask, whose only member is an empty Callback interface.
 */
package tasks

class BackupTask {
    interface Callback
}
