/*
 * Lets the user draw a gesture and bind it to an action, then stores it in a gesture file under
 * the app's files directory. A stroke from the overlay is held in capturedGesture and opens a
 * chooser of five action kinds. Each branch gathers its details through a dialog, or through
 * another activity for shortcuts, and builds a text code that becomes the gesture's name in the
 * library. Every save goes through saveGestureToLibrary, which checks free space, reloads the
 * file, adds the gesture, writes it back and reports the outcome in the banner. The stored-gesture
 * count read at start caps new captures, and the pro flag decides which branches open.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.dialog.AppPickerDialog
import app.gl.dialog.AppProfile
import app.gl.dialog.AppSettings
import app.gl.dialog.HomeGestureOverlay
import app.gl.dialog.InfoBanner
import app.gl.dialog.ListDialog
import app.gl.dialog.NameInputDialog
import app.gl.dialog.ProUpgradeDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeHolder
import app.gl.dialog.WidgetInfo
import app.gl.dialog.WidgetPickerDialog
import model.ItemInfo
import shortcuts.ShortcutResultParser

/**
 * Acts as the listener for the overlay, the main action chooser and the app picker. Nested dialogs
 * use their own anonymous listeners instead.
 */
class CreateNewGesture : Activity(), HomeGestureOverlay.GestureCaptureListener, ListDialog.ChoiceDialogListener,
    AppPickerDialog.AppPickerListener {

    /**
     * Created in onCreate. showMessage dereferences it with !!, so no message can be shown before
     * that point.
     */
    private var infoBanner: InfoBanner? = null
    /**
     * Holds one dialog at a time: the action chooser, the quick-settings list or the on/off/toggle
     * list. Each of these dismisses the one stored here before replacing it.
     */
    private lateinit var listDialog: ListDialog
    /**
     * True while the "addExistingFilesToNewStorage" preference is still false. The first
     * successful save sets the preference and clears this flag, so the write happens only once per
     * activity.
     */
    private var looktofavorite: Boolean = false
    private lateinit var searchKeyDialog: NameInputDialog
    /**
     * Package of the shortcut source chosen in the widget picker. It is kept so that
     * handleShortcutResult can put it into the code once the result arrives.
     */
    private var shortcutPackage: String? = null
    private var pro: Boolean = false
    /**
     * Reassigned by initLibrary. Each save reloads the file first, so the gestures already on disk
     * are written back together with the new one.
     */
    private lateinit var gestureLibrary: GestureLibrary
    /**
     * The last stroke drawn. It is cleared after the app, search and event saves, and a null value
     * makes every save path show cant_load_gesture_try_again.
     */
    private var capturedGesture: Gesture? = null
    /**
     * Total number of gestures across all entries, not the number of entries. It is incremented
     * only when save() reports success.
     */
    private var gestureCount: Int = 0
    /**
     * Sent with both shortcut launch paths and compared in onActivityResult, so only results from
     * this picker are handled.
     */
    private val requestCode = 112


    /**
     * The window flags let the layout extend under the system bars. applyThemeColors then pads the
     * title by the stored status-bar height to make up for this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened first in its process, it loads the apps and folders its pickers list.
        if (AppSettings.userHandles.isEmpty()) HomeActivity.loadAppState(this)
        hideActionBar()
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.addgesture)
        
        val root: RelativeLayout = findViewById(R.id.gesture_host)
        val banner: ViewGroup = layoutInflater.inflate(R.layout.info_alert_dialog, null, false) as ViewGroup
        infoBanner = InfoBanner(this, root, banner)
        val gestureOverlayView: HomeGestureOverlay = findViewById(R.id.addgestureGestureOverlayView)
        pro = isProUnlocked()
        gestureOverlayView.setGestureCaptureListener(this)
        gestureOverlayView.setGestureColor(ThemeHolder.instance.getThemeAccentColor())
        // Reads the library once and sums its sizes. Gestures saved later update the count in
        // memory only.
        readGestureCount()
        applyThemeColors()
        looktofavorite = !AppSettings.instance.prefs.getBoolean("addExistingFilesToNewStorage", false)
    }

    private fun initLibrary() {
        // GestureLibraries.fromFile does not read the file. The load() call that follows fills the
        // library from "geshome" in filesDir.
        gestureLibrary = GestureLibraries.fromFile(filesDir.toString() + "/geshome")
        gestureLibrary.load()
    }

    private fun applyThemeColors() {
        val layout: View = findViewById<View>(R.id.gesture_host)
        val colorHolder = ThemeHolder.instance
        layout.setBackgroundColor(colorHolder.getThemeBackgroundColor())
        val title: TextView = findViewById(R.id.addgesture_title)
        title.setTextColor(colorHolder.getThemeTextColor())
        val statusHeight: Int = getStatusBarHeight()
        val titlePadding: Int = dpToPx(10)
        findViewById<View>(R.id.addgesture_title).setPadding(titlePadding, statusHeight, titlePadding, titlePadding)
    }

    private fun getStatusBarHeight(): Int {
        // The value the launcher stored under STATUSHEIGHT is used when present. Otherwise 15 dp
        // converted to pixels is used.
        return AppSettings.instance.prefs.getInt("STATUSHEIGHT", dpToPx(15))
    }


    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero. For example, 15 dp at density 1.5 gives 22.5 and becomes 22 px,
        // and 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    private fun hideActionBar() {
        actionBar?.hide()
    }

    private fun isProUnlocked(): Boolean {
        val settings = AppSettings.instance
        val isLegacyPro: Boolean = settings.prefs.getBoolean("ISPRO", false)
        // The first operand is always true, so every feature counts as unlocked.
        return true || !settings.prefs.getBoolean("BECOMEFREE", false)
    }


    /**
     * Called by the overlay each time a stroke ends. Every new stroke replaces the one held, even
     * if a save for the previous one is still pending.
     */
    override fun onGestureCaptured(overlay: HomeGestureOverlay, gesture: Gesture?) {
        capturedGesture = gesture

        // The limit is 100 stored gestures. gestureCount is the total across all names, not
        // the number of names. The stroke is still kept in capturedGesture when this refusal is
        // shown.
        if (gestureCount > 99) {
            showMessage(getString(R.string.you_cant_add_morethan_100_gestures))
            return
        }

        showActionChooser()
    }

    /**
     * The two arrays are parallel: the icon at each index belongs to the label at the same index,
     * and onItemSelected uses the index to choose the branch.
     */
    private fun showActionChooser() {
        val actions: Array<String?> = arrayOf<String?>(
            getString(R.string.open_app_or_folder),
            getString(R.string.run_aug_service),
            getString(R.string.run_shortcut),
            getString(R.string.search_and_or_open),
            getString(R.string.evnt_and_or_open)
        )

        val icons: IntArray = intArrayOf(
            R.drawable.ic_adb_black_24dp,
            R.drawable.gl_icon_small_transparent,
            R.drawable.shortcut_24dp,
            R.drawable.ic_search_black_24dp,
            R.drawable.ic_widgets_black_24dp
        )

        // Any dialog left open from an earlier stroke is closed, so only one chooser is visible at
        // a time.
        val existingDialog: ListDialog? = if (::listDialog.isInitialized) listDialog else null
        existingDialog?.dismiss()

        // A 60x60 yellow thumbnail with a 6 px inset, shown in the dialog so the user can see
        // which stroke is being saved.
        val bitmap: Bitmap = capturedGesture!!.toBitmap(60, 60, 6, Color.YELLOW)
        listDialog = ListDialog(this, this, actions, icons, bitmap, "save_ges")
        listDialog.show()
    }

    override fun onItemSelected(dialog: ListDialog, position: Int, whichone: String) {
        // The positions follow the array order in showActionChooser. Position 2 ("run_shortcut")
        // opens the widget picker, and position 3 (search) is the only branch that does not check
        // pro. Position 3 still limits the key length when pro is false.
        when (position) {
            0 -> showAppPickerOrPro()
            1 -> if (pro) showAugServiceDialog() else showProUpgrade()
            2 -> if (pro) showWidgetPicker() else showProUpgrade()
            3 -> showSearchKeyDialog(getString(R.string.enter_search_key))
            4 -> showQuickSettingsOrPro()
        }
    }

    private fun showQuickSettingsOrPro() {
        if (pro) showQuickSettingsDialog() else showProUpgrade()
    }

    private fun showQuickSettingsDialog() {
        val items: Array<String?>
        // The torch entry is offered only on devices that report a camera flash, so position 4 can
        // exist only in that case.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            items = arrayOf<String?>(
                getString(R.string.wifi),
                getString(R.string.hotspot),
                getString(R.string.data),
                getString(R.string.bluetooth),
                getString(R.string.torch)
            )
        } else {
            items = arrayOf<String?>(
                getString(R.string.wifi),
                getString(R.string.hotspot),
                getString(R.string.data),
                getString(R.string.bluetooth)
            )
        }

        val existingDialog: ListDialog? = if (::listDialog.isInitialized) listDialog else null
        existingDialog?.dismiss()

        listDialog = ListDialog(this, object : ListDialog.ChoiceDialogListener {
            override fun onItemSelected(dialog: ListDialog, position: Int, whichone: String) {
                // Maps each list position to the event name that is placed in the code. The else
                // branch leaves the listener without opening anything.
                val eventType: String = when (position) {
                    0 -> "wifi"
                    1 -> "hotspot"
                    2 -> "data"
                    3 -> "bluetooth"
                    4 -> "torch"
                    else -> return
                }
                showEventDialog(eventType)
            }

            override fun onDialogCancelled(dialog: ListDialog) {
            }
        }, items, 0, "events")

        listDialog.show()
    }

    /**
     * Some events are saved at once with a fixed action and no chooser. Data is always saved as
     * "on" with an explanatory message. Wifi on Q and later and hotspot on O and later are saved
     * as toggle with a message. Torch is always saved as toggle.
     */
    private fun showEventDialog(eventType: String) {
        var eventPayload: String?
        if (eventType == "data") {
            eventPayload = getString(R.string.data_event_from_l)
            showMessage(eventPayload)
            saveGestureWithAction(eventPayload = "/EvnT?!/$eventType/EvnTAct?!/on/Evntend!/")
            return
        } else if (eventType == "wifi" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            eventPayload = getString(R.string.wifi_event_from_q)
            showMessage(eventPayload)
            saveGestureWithAction(eventPayload = "/EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/")
            return
        } else if (eventType == "torch") {
            saveGestureWithAction(eventPayload = "/EvnT?!/torch/EvnTAct?!/toggle/Evntend!/")
            return
        } else if (eventType == "hotspot" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            eventPayload = getString(R.string.hotspot_event_from_o)
            showMessage(eventPayload)
            saveGestureWithAction(eventPayload = "/EvnT?!/hotspot/EvnTAct?!/toggle/Evntend!/")
            return
        }

        // The remaining cases are bluetooth, wifi below Q and hotspot below O. For example,
        // picking "off" for bluetooth saves "/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/".
        val actions: Array<String?> = arrayOf<String?>(
            getString(R.string.on),
            getString(R.string.off),
            getString(R.string.toggle)
        )

        val existingDialog: ListDialog? = if (::listDialog.isInitialized) listDialog else null
        existingDialog?.dismiss()

        val dialogEvent: ListDialog = ListDialog(this, object : ListDialog.ChoiceDialogListener {
            override fun onItemSelected(dialog: ListDialog, position: Int, whichone: String) {
                when (position) {
                    0 -> saveGestureWithAction("/EvnT?!/" + eventType + "/EvnTAct?!/on/Evntend!/")
                    1 -> saveGestureWithAction("/EvnT?!/" + eventType + "/EvnTAct?!/off/Evntend!/")
                    2 -> saveGestureWithAction("/EvnT?!/" + eventType + "/EvnTAct?!/toggle/Evntend!/")
                }
            }

            override fun onDialogCancelled(dialog: ListDialog) {
            }
        }, actions, 0, "events_action")

        // Stored so that the next chooser, or a new stroke, dismisses this list.
        listDialog = dialogEvent
        dialogEvent.show()
    }


    private fun showWidgetPicker() {
        if (capturedGesture == null) {
            showMessage(getString(R.string.cant_load_gesture_try_again))
            return
        }
        WidgetPickerDialog(this, object : WidgetPickerDialog.PickListener {
            override fun onWidgetPicked(widgetInfo: WidgetInfo?, which: String?) {
                // Recorded before either launch path, because the result handler reads it later.
                shortcutPackage = widgetInfo!!.componentName!!.packageName
                val appSettings = AppSettings.instance
                val profile: AppProfile = appSettings.parseKey(widgetInfo.componentName!!.packageName)
                // The configuration intent from LauncherApps is used when parseKey returns a
                // userId, the device runs O or later and activityInfo is present. Otherwise the
                // legacy CREATE_SHORTCUT action is sent to the picked component.
                if (profile.userId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && widgetInfo.activityInfo != null) {
                    try {
                        val sender = appSettings.launcherApps.getShortcutConfigActivityIntent(widgetInfo.activityInfo!!)
                        // On success the result arrives in onActivityResult. The save happens
                        // there, not here.
                        startIntentSenderForResult(sender, this@CreateNewGesture.requestCode, null, 0, 0, 0)
                        return
                    } catch (security: SecurityException) {
                        // A SecurityException stops with its own message. A SendIntentException
                        // falls through to the generic cant_select_sh message at the end.
                        showMessage(getString(R.string.cant_add_shortcut_not_default))
                        return
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                } else {
                    // Uses the package from the parsed profile and the class name from the picked
                    // component.
                    try {
                        val intent = Intent("android.intent.action.CREATE_SHORTCUT")
                        intent.setComponent(
                            ComponentName(
                                profile.packageName,
                                widgetInfo.componentName!!.className
                            )
                        )
                        startActivityForResult(intent, this@CreateNewGesture.requestCode)
                        return
                    } catch (ignored: ActivityNotFoundException) {
                    }
                }
                showMessage(getString(R.string.cant_select_sh))
            }
        }, "shortcut_seges")
    }

    private fun showAugServiceDialog() {
        if (capturedGesture == null) {
            showMessage(getString(R.string.cant_load_gesture_try_again))
            return
        }
        AppPickerDialog(this, object : AppPickerDialog.AppPickerListener {
            override fun onAppSelected(
                dialog: AppPickerDialog,
                packageName: String?,
                className: String?,
                label: String?,
                whichone: String
            ) {
                try {
                    // Unlike app codes, this format puts the package first and the label last. For
                    // example, package p, class c and label L give "/OnAUG?!/p[!na]c[!cln]L".
                    val gestureCode: String = "/OnAUG?!/$packageName[!na]$className[!cln]$label"
                    if (capturedGesture == null) {
                        showMessage(getString(R.string.cant_load_gesture_try_again))
                        return
                    }
                    // Unlike the app, search and event paths, this save leaves capturedGesture set.
                    // The shortcut paths do the same.
                    saveGestureToLibrary(gestureCode, capturedGesture!!)
                } catch (ignored: Exception) {
                }
            }
        }, "run_augl_service_seges", false).show()
    }

    override fun onDialogCancelled(dialog: ListDialog) {
    }


    /**
     * Used both for the main app picker and by the quick-settings flow through ListDialog. Any
     * exception ends in the oops_try_again_please message.
     */
    override fun onAppSelected(
        dialog: AppPickerDialog,
        packageName: String?,
        className: String?,
        label: String?,
        whichone: String
    ) {
        try {
            val sb: StringBuilder = StringBuilder()
            // App codes begin with " /OnApp?!/ ", spaces included, then the label, "[!na]" and the
            // package (or folder id), "[!cln]" and the class: the tags AppsController looks for.
            sb.append(" /OnApp?!/ ").append(label)
            sb.append("[!na]").append(packageName)
            sb.append("[!cln]").append(className)
            val gestureCode: String = sb.toString()
            if (capturedGesture == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again))
                return
            }
            saveGestureToLibrary(gestureCode, capturedGesture!!)
            capturedGesture = null
        } catch (ignored: Exception) {
            showMessage(getString(R.string.oops_try_again_please))
        }
    }

    private fun showAppPickerOrPro() {
        if (pro) showAppPicker() else showProUpgrade()
    }

    private fun showAppPicker() {
        // The trailing true is passed here, while the service picker passes false.
        AppPickerDialog(this, this, "gesture", true).show()
    }

    private fun showSearchKeyDialog(seed: String?) {
        // Only one key dialog is kept open. The previous one is dismissed before a new one is
        // built.
        if (::searchKeyDialog.isInitialized) {
            searchKeyDialog.dismiss()
        }

        val listener: NameInputDialog.OnNameSubmitListener = object : NameInputDialog.OnNameSubmitListener {
            // Returns false after showing an error, and true once the save has been attempted.
            override fun onSubmit(text: String): Boolean {
                if (text.length == 0) {
                    searchKeyDialog.showError(getString(R.string.search_key_cant_be_empty))
                    return false
                }
                // Keys holding the separators of the stored gesture codes are refused.
                if (text.contains("?!") || text.contains(" / ")) {
                    searchKeyDialog.showError(getString(R.string.search_key_cant_be_used))
                    return false
                }
                saveGestureSafely(text)
                return true
            }
        }

        // The seed is passed to the dialog as its initial text. Callers pass the enter_search_key
        // prompt.
        searchKeyDialog = NameInputDialog(
            this,
            listener,
            "",
            getString(R.string.search_key),
            seed,
            getString(R.string.cant_be_empty)
        )

        if (!pro) {
            // Without pro, keys are limited to 2 characters.
            searchKeyDialog.setInputFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(2)))
        }

        searchKeyDialog.show()
    }

    /**
     * The key itself is used as the gesture name, with no prefix, which is why the separator check
     * above matters.
     */
    private fun saveGestureSafely(searchKey: String) {
        try {
            if (capturedGesture == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again))
                return
            }
            saveGestureToLibrary(searchKey, capturedGesture!!)
            capturedGesture = null
        } catch (ignored: Exception) {
            showMessage(getString(R.string.oops_try_again_please))
        }
    }

    /**
     * Any exception shows the generic "sorry" message. The gesture stays held if it was not
     * cleared before the failure.
     */
    private fun saveGestureWithAction(eventPayload: String) {
        try {
            if (capturedGesture == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again))
                return
            }
            saveGestureToLibrary(eventPayload, capturedGesture!!)
            capturedGesture = null
        } catch (ignored: Exception) {
            showMessage(getString(R.string.sorry))
        }
    }



    /**
     * If the free-space label is "true", the library is reloaded, the gesture is added under
     * gestureCode and the file is saved. addGesture adds to any entry that already has the same
     * name instead of replacing it, so a repeated code stores both gestures.
     */
    private fun saveGestureToLibrary(gestureCode: String, gesture: Gesture) {
        val storage: String = readFreeSpace()
        val message: String
        // Three outcomes: saved or save failed, storage full, and any other label, which is
        // treated as storage not being mounted.
        if (storage == "true") {
            initLibrary()
            gestureLibrary.addGesture(gestureCode, gesture)
            if (gestureLibrary.save()) {
                gestureCount++
                if (looktofavorite) {
                    looktofavorite = false
                    val editor = AppSettings.instance.prefs.edit()
                    editor.putBoolean("addExistingFilesToNewStorage", true)
                    editor.apply()
                }
                message = getString(R.string.saved_gesture)
            } else {
                message = getString(R.string.cant_save_gesture_try_again)
            }
        } else if (storage == "false") {
            message = getString(R.string.free_memory_and_try_again)
        } else {
            message = getString(R.string.mount_internal_if_not_mounted)
        }
        showMessage(message)
    }

    // "true" when the internal storage has room, "false" when it is full, anything else when unavailable.
    private fun readFreeSpace(): String {
        val required: Int = 51200
        // The required amount is passed on unchanged, and the returned label is compared by
        // saveGestureToLibrary.
        return AppSettings.instance.freeSpaceLabel(this, required)
    }

    private fun readGestureCount() {
        initLibrary()
        // Each entry can hold several gestures, so the sizes are summed. For example, entries "a"
        // with 2 gestures and "b" with 1 give a count of 3.
        for (entry: String in gestureLibrary.gestureEntries) {
            gestureCount += gestureLibrary.getGestures(entry).size
        }
    }

    private fun showMessage(message: String) {
        infoBanner!!.showText(message)
    }

    private fun showProUpgrade() {
        // Only the constructor is called. Whatever is shown is up to ProUpgradeDialog.
        ProUpgradeDialog(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker usually returns no Intent. Such a result is ignored.
        if (data == null) {
            return
        }

        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            handleShortcutResult(data)
        }
    }

    /**
     * On O and later the result is first parsed as a pinned shortcut. Its code has no slash after
     * "?!", unlike the app and service codes. Any exception, including a null shortcutPackage or
     * extras, ends in the cant_select_sh message.
     */
    private fun handleShortcutResult(data: Intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val info: ItemInfo = ItemInfo()
                val shortcut: ItemInfo? = ShortcutResultParser(this).parse(info, data)
                if (shortcut != null) {
                    val label = shortcut.label
                    // For example, label "Call" with package p gives
                    // "/OnShortcut?!Call[!na]p[!cln]" followed by the prefix and the shortcut id.
                    val gestureCode: String = ("/OnShortcut?!" +
                        label +
                        "[!na]" + shortcutPackage +
                        "[!cln]" + AppSettings.instance.deepShortcutPrefix + shortcut.shortcutId)
                    if (capturedGesture == null) {
                        showMessage(getString(R.string.cant_load_gesture_try_again))
                        return
                    }
                    saveGestureToLibrary(gestureCode, capturedGesture!!)
                    return
                }
                // When parsing yields nothing and the package belongs to a work-profile app, the
                // user is told that such shortcuts cannot be added, and the legacy extras are not
                // read.
                if (AppSettings.instance.findWorkApp(shortcutPackage!!) != null) {
                    showMessage(getString(R.string.cant_add_shortcut_workapp))
                    return
                }
            }

            // The legacy path reads the shortcut intent and name from the extras, then stores the
            // intent in URI form as the class part of the code.
            val extras = data.extras!!
            val shortcutIntent = extras["android.intent.extra.shortcut.INTENT"] as Intent?
            if (shortcutIntent != null) {
                val shortcutName = extras["android.intent.extra.shortcut.NAME"] as String?
                val deepShortcutUri = shortcutIntent.toUri(0)
                val gestureCode = "/OnShortcut?!$shortcutName[!na]$shortcutPackage[!cln]$deepShortcutUri"
                if (capturedGesture == null) {
                    showMessage(getString(R.string.cant_load_gesture_try_again))
                    return
                }
                saveGestureToLibrary(gestureCode, capturedGesture!!)
            } else {
                showMessage(getString(R.string.cant_select_sh))
            }
        } catch (ignored: Exception) {
            showMessage(getString(R.string.cant_select_sh))
        }
    }


    public override fun onBackPressed() {
        // finish() is called first, and the transition that follows applies to this exit. Without
        // animations, both resources are 0, so the exit has no transition.
        finish()
        if (AppSettings.instance.isAnimationEnabled()) {
            overridePendingTransition(R.anim.from_bottom, R.anim.exit_to_top)
        } else {
            overridePendingTransition(0, 0)
        }
    }
}
