/*
 * Shows floating option popups over the home screen, one for a dragged item and one for a placed
 * widget. Each inflates an overlay into host and positions a popup next to the item's rect. Both
 * show methods compute the same placement: a horizontal start near the item, clamped to the
 * screen, a pointer shifted under the item's centre, and placement below the item when there is no
 * room above. They record whether animation is on and store the exit animation in the overlay's
 * tag, which dismissWithAnimation reads before it calls dismiss.
 */
package app.gl.dialog

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.activity.HomeActivity
import model.ItemInfo

class OptionDialog(private val mContext: Context, private val host: RelativeLayout, private val homeActivity: HomeActivity, private val screenWidth: Int, private val screenHeight: Int) {
    /**
     * Holds the overlay currently added to host, or null when none is shown; dismiss clears it.
     */
    private var dialog: ViewGroup? = null
    /**
     * Refreshed from the animation setting on every show. When it is false, dismissWithAnimation
     * removes the overlay at once.
     */
    private var animate = true

    fun dismissWithAnimation() {
        if (!animate) {
            dismiss()
            return
        }
        try {
            // Nothing is dismissed while the activity is editing.
            if (homeActivity.isEditing) return
            // The exit animation runs only while isFolderFull is true. Otherwise the call returns
            // and leaves the overlay in place.
            if (homeActivity.isFolderFull) {
                if (dialog == null) return
                homeActivity.setReloadPending(true)
                // The overlay is marked disabled while the exit animation plays. It is removed
                // only in onAnimationEnd.
                dialog!!.isEnabled = false
                // The tag holds the exit animation id that the show method stored when animation
                // was on. That is the only case that reaches this line.
                val animation = AnimationUtils.loadAnimation(homeActivity, dialog!!.tag as Int)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        dismiss()
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                dialog!!.findViewById<View>(R.id.for_animation).startAnimation(animation)
            }
        } catch (ex: Exception) {
            // On any failure the flags are reset, but the overlay stays in host and dialog stays
            // set.
            ErrorLogger.log(ex)
            homeActivity.setReloadPending(false)
            homeActivity.setWidgetPageOpen(false)
        }
    }

    fun dismiss() {
        homeActivity.setReloadPending(false)
        homeActivity.setWidgetPageOpen(false)
        // Exceptions from removeView are swallowed, so the field is still cleared afterwards.
        try { host.removeView(dialog)
        } catch (e: Exception) {}
        dialog = null
    }

    /**
     * which picks the source. "homefolder" and "drawerfolder" hide the folder option only when the
     * open folder id is special, and "dragLayout" always hides it. Any other value keeps the
     * folder and hide options and leaves remove hidden.
     */
    fun showDragOptions(which: String, rect: Rect, dragImg: AppDetail) {
        var removeEnabled = false
        val appSettings = AppSettings
        val lightTheme = appSettings.prefs.getInt("THEME", 0) == 0
        animate = appSettings.isAnimationEnabled()

        val v = LayoutInflater.from(mContext).inflate(if (lightTheme) R.layout.drag_n_drop_options else R.layout.drag_n_drop_options_black, null, false)
        dialog = v as ViewGroup
        // The overlay fills host, so the popup is placed by margins in host coordinates.
        host.addView(dialog, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        when (which) {
            "homefolder", "drawerfolder" -> if (HomeActivity.isSpecialId(appSettings.openFolderId!!)) {
                v.findViewById<View>(R.id.folder_drag).visibility = View.GONE
                // For the drawer item the hide option is hidden and removeEnabled stays false.
                if (dragImg.key == appSettings.drawerTag) v.findViewById<View>(R.id.hide_drag).visibility = View.GONE
                else removeEnabled = true
            } else removeEnabled = true
            "dragLayout" -> {
                v.findViewById<View>(R.id.folder_drag).visibility = View.GONE
                if (dragImg.key == appSettings.drawerTag) v.findViewById<View>(R.id.hide_drag).visibility = View.GONE
                else removeEnabled = true
            }
        }


        if (removeEnabled) v.findViewById<View>(R.id.drag_n_drop_option_remove).visibility = View.VISIBLE
        // Shortcut items never offer the hide option, whatever the source.
        if (dragImg.key!!.contains(appSettings.SHORTCUT_CHOOSE_PREFIX)) v.findViewById<View>(R.id.hide_drag).visibility = View.GONE

        var x: Int
        var y: Int
        val popUpLayout = v.findViewById<LinearLayout>(R.id.drag_n_drop_option_host)
        var lp: ViewGroup.MarginLayoutParams = popUpLayout.layoutParams as RelativeLayout.LayoutParams
        var pointerMargin: Int
        val centerX = rect.centerX()
        // The remove row adds 48 dp, so the placement below uses 95 dp when remove is shown and 47
        // dp when it is not.
        val popupHeight = if (removeEnabled) HomeActivity.dpToPx(95) else HomeActivity.dpToPx(47)
        val dialogWidth = HomeActivity.dpToPx(200)
        val dialogWidthHalf = HomeActivity.dpToPx(100)
        val iconHeight = rect.height()
        val centerY = rect.top + iconHeight / 2
        val marginAdjust = HomeActivity.dpToPx(10)
        // True when a popup above the item would reach into the status bar. For example,
        // popupHeight 95 and statusHeight 24 against centerY 100 give 119 > 100, so the popup goes
        // below the item with the top pointer.
        val isToTop = popupHeight + HomeActivity.statusHeight > centerY

        val offset = HomeActivity.dpToPx(24)
        // Taking each dpToPx result as its argument: centerX 100 gives x 76 and pointer margin
        // 100-76-6 = 18; with screenWidth 1080 and centerX 900, x = 900-200+24 = 724 and the margin
        // is 170.
        if (centerX < screenWidth / 2) {
            x = centerX - offset
            // Clamped so the popup never starts off the left edge; the pointer margin grows to
            // stay under centerX.
            if (x < 0) x = 0
            pointerMargin = centerX - x - HomeActivity.dpToPx(6)
        } else if (centerX == screenWidth / 2) {
            // An item exactly at mid-screen centres the popup on it, with the pointer in the
            // middle.
            x = centerX - dialogWidthHalf
            pointerMargin = dialogWidthHalf - HomeActivity.dpToPx(6)
        } else {
            // On the right half the popup ends offset past centerX. It is clamped so its right
            // edge stays on screen.
            x = centerX - dialogWidth + offset
            if (x > screenWidth - dialogWidth) x = screenWidth - dialogWidth
            pointerMargin = centerX - x - HomeActivity.dpToPx(6)
        }
        y = if (isToTop) {
            // Below the item the popup overlaps it by marginAdjust: rect.bottom 300 gives y 290.
            // If that would run under the navigation bar, y is pulled up to screenHeight -
            // popupHeight - navHeight.
            y = rect.bottom - marginAdjust
            val safetyY = screenHeight - popupHeight - HomeActivity.navHeight
            if (y >= safetyY) y = safetyY
            y
        } else {
            // Above the item, rect.top 500 with popupHeight 95 gives 500 - 95 + 10 = 415. y is
            // raised to statusHeight whenever it would reach the status bar.
            y = rect.top - popupHeight + marginAdjust
            if (y <= HomeActivity.statusHeight) y = HomeActivity.statusHeight
            y
        }
        // Only the left and top margins are set; the popup's width comes from its layout.
        lp.setMargins(x, y, 0, 0)
        popUpLayout.layoutParams = lp

        // Only the pointer on the side facing the item is made visible. Its left margin, measured
        // from the popup's start, puts it under centerX.
        lp = v.findViewById<View>(if (isToTop) R.id.drag_n_drop_option_top_pointer else R.id.drag_n_drop_option_bottom_pointer).apply { visibility = View.VISIBLE }.layoutParams as LinearLayout.LayoutParams
        lp.leftMargin = pointerMargin
        v.findViewById<View>(if (isToTop) R.id.drag_n_drop_option_top_pointer else R.id.drag_n_drop_option_bottom_pointer).layoutParams = lp

        if (animate) {
            // The exit animation is the counterpart of the entry direction, and it is read back by
            // dismissWithAnimation.
            v.tag = if (isToTop) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom
            v.findViewById<View>(R.id.for_animation).startAnimation(AnimationUtils.loadAnimation(mContext, if (isToTop) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom))
        }
        // dismiss resets the widget-page flag and the reload flag, but it does not reset the
        // dragging flag set here.
        homeActivity.setWidgetPageOpen(true)
        homeActivity.setDragging(true)
    }

    fun showWidgetDialog(rect: Rect, itemInfo: ItemInfo) {
        val appSettings = AppSettings
        val lightTheme = appSettings.prefs.getInt("THEME", 0) == 0
        animate = appSettings.isAnimationEnabled()

        val v = LayoutInflater.from(mContext).inflate(if (lightTheme)R.layout.widget_dialog else R.layout.widget_dialog_black, null, false)
        dialog = v as ViewGroup

        host.addView(dialog, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        // A widget from this app's own package gets no info action, and its popup is 48 dp shorter
        // (149 dp instead of 197 dp).
        val isAppWidget = itemInfo.packageName == mContext.packageName
        val infoWidget: View = v.findViewById(R.id.info_widget)
        if (isAppWidget) infoWidget.visibility = View.GONE
        else infoWidget.setOnClickListener{
            // The overlay is removed before the item info opens. The remove, padding and resize
            // actions below leave the overlay to the activity.
            dismiss()
            appSettings.openDragItemInfo(itemInfo)
        }
        v.findViewById<View>(R.id.remove_widget).setOnClickListener{
            homeActivity.scheduleItemAction(itemInfo)
        }
        v.findViewById<View>(R.id.padding_widget).setOnClickListener{
            homeActivity.applyItemChange(itemInfo)
        }

        v.findViewById<View>(R.id.resize_widget).setOnClickListener{
            homeActivity.showItemEditor(itemInfo)
        }

        var x: Int
        var y: Int
        val popUpLayout = v.findViewById<LinearLayout>(R.id.widget_dialog_host)
        var lp: ViewGroup.MarginLayoutParams = popUpLayout.layoutParams as RelativeLayout.LayoutParams
        var pointerMargin: Int
        val centerX = rect.centerX()
        val popupHeight = HomeActivity.dpToPx(if (isAppWidget) 149 else 197)
        val dialogWidth = HomeActivity.dpToPx(110)
        val dialogWidthHalf = HomeActivity.dpToPx(55)
        val iconHeight = rect.height()
        val centerY = rect.top + iconHeight / 2
        val marginAdjust = HomeActivity.dpToPx(10)
        val isToTop = popupHeight + HomeActivity.statusHeight > centerY
        val offset = HomeActivity.dpToPx(24)
        // Same placement as showDragOptions with a 110-wide popup: centerX 900 and screenWidth 1080
        // give x = 900-110+24 = 814 and pointer margin 80.
        if (centerX < screenWidth / 2) {
            x = centerX - offset
            if (x < 0) x = 0
            pointerMargin = centerX - x - HomeActivity.dpToPx(6)
        } else if (centerX == screenWidth / 2) {
            pointerMargin = dialogWidthHalf - HomeActivity.dpToPx(6)
            x = centerX - dialogWidthHalf
        } else {
            x = centerX - dialogWidth + offset
            if (x > screenWidth - dialogWidth) x = screenWidth - dialogWidth
            pointerMargin = centerX - x - HomeActivity.dpToPx(6)
        }
        // The vertical placement and its clamps match showDragOptions but use the taller widget
        // popup height.
        y = if (isToTop) {
            y = rect.bottom - marginAdjust
            val safetyY = screenHeight - popupHeight - HomeActivity.navHeight
            if (y >= safetyY) y = safetyY
            y
        } else {
            y = rect.top - popupHeight + marginAdjust
            if (y <= HomeActivity.statusHeight) y = HomeActivity.statusHeight
            y
        }
        lp.setMargins(x, y, 0, 0)
        popUpLayout.layoutParams = lp

        lp = v.findViewById<View>(if (isToTop) R.id.widget_top_pointer else R.id.widget_bottom_pointer).apply{visibility = View.VISIBLE}.layoutParams as LinearLayout.LayoutParams
        lp.leftMargin = pointerMargin
        v.findViewById<View>(if (isToTop) R.id.widget_top_pointer else R.id.widget_bottom_pointer).layoutParams = lp

        if (animate) {
            v.tag = if (isToTop) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom
            v.findViewById<View>(R.id.for_animation).startAnimation(AnimationUtils.loadAnimation(homeActivity, if (isToTop) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom))
        }

        homeActivity.setWidgetPageOpen(true)
        homeActivity.setDragging(true)
    }

}
