/*
 * Runs a one-time onboarding flow: a welcome screen with an animated icon, then four tutorial
 * steps that each loop a bundled video above a list of help texts, then a final list of basic tips
 * with icons. The step field drives it: gotoTutorial sets it to 1, showNext raises it up to 5, and
 * showStep picks the video layout or the basics layout from its value. setupWelcomeScreen measures
 * the screen once (status bar, navigation bar, video height, bottom padding) and stores the
 * results in fields that every later layout reads, so it must run before any step. For each step,
 * helpTexts and helpItems are rebuilt and passed to a fresh ArrayAdapter.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import util.DrawableLoader
import kotlin.math.ceil

class StartHelper : Activity() {

    /**
     * Both tutorialButton and buttonHost stay invisible until the welcome icon animation ends.
     */
    private var tutorialButton: TextView? = null
    /**
     * Strings for the current step. loadHelpTexts or loadBasicsHelp replaces them before either
     * item builder reads them.
     */
    private var helpTexts: Array<String>? = null
    private var helpItems: MutableList<HelpItem>? = null
    private var helpList: ListView? = null
    /**
     * These pixel sizes are all set in setupWelcomeScreen and stay 0 until then.
     */
    private var navBarHeight: Int = 0
    private var statusBarHeight: Int = 0
    /**
     * Equals the navigation bar height plus 50dp. It is used as the lists' bottom padding and as
     * the height of the navigation_bar spacer view.
     */
    private var bottomPadding: Int = 0
    private var videoHeight: Int = 0
    private var videoView: VideoView? = null
    /**
     * 0 is the welcome screen, 1 to 4 are the video steps and 5 is the basics list. nextStep never
     * raises it past 5.
     */
    private var step: Int = 0
    private var buttonHost: LinearLayout? = null

    /**
     * The video layout is built before step is set so that showStep finds videoView and helpList.
     * It is built only here, so steps 2 to 4 reuse the same views.
     */
    fun gotoTutorial(v: View) {
        setupVideoLayout()
        step = 1
        showStep()
    }

    /**
     * Back presses are ignored, so the user leaves only through the button handlers or by leaving
     * the activity, which onStop finishes.
     */
    override fun onBackPressed() {}

    /**
     * getRealSize reports the full physical display, including system bars, unlike getScreenSize.
     */
    private fun getRealScreenSize() : Point {
        val mManager  = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mDisplay:Display = mManager.defaultDisplay
        val size = Point()
        mDisplay.getRealSize(size)
        return size
    }

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the dimen is missing, which triggers the fallback below.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }
        // The fallback is 24dp on API 23 and above, otherwise 25dp, scaled by density and rounded
        // up. For example, density 2.75 gives 24 × 2.75 = 66 px.
        val value = if(android.os.Build.VERSION.SDK_INT >= 23) 24 else 25
        return ceil(value * resources.displayMetrics.density).toInt()
    }

    private fun hideActionBar() {
        actionBar?.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        // These flags let the window extend under the system bars, which is why the layouts pad
        // themselves with the measured bar heights.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * If the usable size is smaller than the real size on either axis, bars occupy part of the
     * display. For example, 1080×1794 against 1080×1920 returns true.
     */
    private fun shouldShowNavBarSpace(): Boolean {
        val normalSize = getScreenSize()
        val realSize = getRealScreenSize()
        return when {
            normalSize.y < realSize.y -> true
            normalSize.x < realSize.x -> true
            else -> false
        }
    }

    private fun getNavBarHeight(): Int {
        // A stored ISNAVINDISP value takes precedence. Detection only supplies the default when
        // the key is absent.
        val shouldShow = AppSettings.instance.prefs.getBoolean("ISNAVINDISP", shouldShowNavBarSpace())
        if(!shouldShow)
            return 0
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    override fun onStart() {
        super.onStart()
        // Any failure while setting up closes the activity rather than leaving a partly built
        // screen.
        try {
            // commit writes synchronously before the layout is set, so the flag stays true even if
            // setup then throws and the activity finishes.
            AppSettings.instance.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
            setContentView(R.layout.welcome_screen)
            setupWelcomeScreen()
        } catch (e: Exception) {
            finish()
        }

    }

    override fun onStop() {
        super.onStop()
        // The activity is not kept in the background. Leaving it always ends the flow.
        finish()
    }

    /**
     * These public methods take a View, the signature that layout onClick handlers require.
     */
    fun showNext(v: View) {
        nextStep()
    }

    fun skipTutorial(v: View) {
        finish()
    }

    fun startHome(v: View) {
        finish()
    }

    private fun nextStep() {
        // At step 5 this does nothing. Going from 4 to 5 switches to the basics list.
        if (step <= 4) {
            step++
            showStep()
        }
    }

    private fun playVideo(videoPath: String) {
        videoView!!.setVideoURI(Uri.parse(videoPath))
        videoView!!.requestFocus()
        videoView!!.start()

        // Restarting on completion loops the video until the step changes.
        videoView!!.setOnCompletionListener { mp -> mp.start() }

        // Returning true marks the error as handled, so VideoView adds no error dialog of its own
        // beyond this toast. Any exception from stop is ignored.
        videoView!!.setOnErrorListener { mp, _, _ ->
            Toast.makeText(this@StartHelper, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
            try{
                mp.stop()
            }catch(ex: Exception){}
            true
        }
    }

    private fun loadHelpTexts() {
        // Any step outside 1 to 4 returns early and leaves the current list untouched.
        when (step) {
            1 -> helpTexts = resources.getStringArray(R.array.open_app_drawer_help)
            2 -> helpTexts = resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> helpTexts = resources.getStringArray(R.array.contact_search_help)
            4 -> helpTexts = resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        buildHelpItems()
        setupTextAdapter()
    }

    private fun setupTextAdapter() {
        val adapter = object : ArrayAdapter<HelpItem>(
                this, R.layout.help_list_item, helpItems!!
        ) {
            private var textView: TextView? = null

            // Rows reuse the recycled view when one is given. textView only holds the lookup for
            // the current call.
            override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
                val view = when {
                    view != null -> view
                    else -> LayoutInflater.from(this@StartHelper).inflate( R.layout.help_list_item, null, false)
                }
                try {
                    textView = view.findViewById<View>(R.id.textView) as TextView
                    textView!!.text = helpItems!![position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.error)
                }

                return view
            }

        }
        helpList!!.adapter = adapter
    }

    private fun buildHelpItems() {
        helpItems = ArrayList()
        // Builds one HelpItem per string, in order, and leaves icon null.
        for (item: String in helpTexts!!) {
            val helpItem = HelpItem()
            helpItem.text = item
            helpItems!!.add(helpItem)
        }
    }

    private fun buildHelpItemsWithIcons() {
        helpItems = ArrayList()
        // Icons are matched to texts by index, so helpTexts may hold at most 12 entries or
        // itemIcons[i] throws. After the notice prefix, basics_help may have up to 11.
        val itemIcons = intArrayOf(
                R.mipmap.basic_ges_new, R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img, R.mipmap.owner_help_img,
                R.mipmap.owtogu_img, R.mipmap.long_icons, R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr)
        val helpTexts = helpTexts!!
        val textSize = helpTexts.size
        val loader = DrawableLoader(this)
        for (i in 0 until textSize) {
            val item = HelpItem()
            item.text = helpTexts[i]
            item.icon = loader.loadDrawable(itemIcons[i])
            helpItems!!.add(item)
        }
    }

    private inner class HelpItem {
        var text: String? = null
        var icon: Drawable? = null
    }

    private fun setupIconAdapter() {
        helpList = findViewById<View>(R.id.help_list_view) as ListView
        helpList!!.setPadding(0, statusBarHeight, 0, bottomPadding)
        val adapter = object : ArrayAdapter<HelpItem>(
                this, R.layout.basics_list_item, helpItems!!
        ) {

            private var imageView: ImageView? = null
            private var textView: TextView? = null

            // Because each position has its own view type, ListView only recycles a row back into
            // the same position. The per-row changes below (a skipped image, the extra pair on row
            // 1) therefore never appear in other rows.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                val view = when {
                    view != null -> view
                    else -> LayoutInflater.from(this@StartHelper).inflate( R.layout.basics_list_item, null, false)
                }
                // Rows 0, 2, 3, 4 and 10 keep whatever image the layout defines, so the icons at
                // those indices are never shown.
                if (position != 0 && position != 2 && position != 3 && position != 4 && position != 10) {

                    try {
                        imageView = view.findViewById<View>(R.id.imageView) as ImageView
                        imageView!!.setImageDrawable(helpItems!![position].icon)
                    } catch (e: Exception) {
                        imageView!!.setImageResource(R.drawable.aug_launcher)
                    }

                }
                try {
                    textView = view.findViewById(R.id.textView)
                    textView!!.text = helpItems!![position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.cant_load_text)
                }

                // Row 1 also reveals a second image and text pair that stays hidden in the layout
                // otherwise.
                if (position == 1) {
                    try {
                        imageView = view.findViewById<View>(R.id.imageView1) as ImageView
                        imageView!!.visibility = View.VISIBLE
                        imageView!!.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        imageView!!.setImageResource(R.drawable.aug_launcher)
                    }

                    try {
                        textView = view.findViewById<View>(R.id.textView1) as TextView
                        textView!!.visibility = View.VISIBLE
                        textView!!.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView!!.setText(R.string.cant_load_text)
                    }

                }
                return view
            }

        }
        helpList!!.adapter = adapter
    }

    private fun showStep() {
        // Step 0 is the welcome screen, so there is nothing to show.
        if(step == 0)
            return
        if (step <= 4) {
            playStepVideo()
        } else {
            showBasicsHelp()
        }
    }

    private fun showBasicsHelp() {
        setContentView(R.layout.basics_help)
        // The spacer takes the height of bottomPadding so that the content ends above the
        // navigation area.
        val params = findViewById<View>(R.id.navigation_bar).layoutParams
        params.height = bottomPadding
        findViewById<View>(R.id.navigation_bar).layoutParams = params
        loadBasicsHelp()
    }

    private fun loadBasicsHelp() {
        val basicsHelp = resources.getStringArray(R.array.basics_help)
        val basicsSize = basicsHelp.size
        // The loop fills all n+1 slots with "", so requireNoNulls succeeds and yields an
        // Array<String>. Slot 0 then gets the notice and arraycopy fills slots 1 to n. For
        // example, 11 basics give 12 texts.
        val basicsHelpTemp = arrayOfNulls<String>(basicsSize + 1)
        for (i in 0..basicsSize) {
            basicsHelpTemp[i] = ""
        }
        helpTexts = basicsHelpTemp.requireNoNulls()
        helpTexts!![0] = getString(R.string.notify_trial)
        System.arraycopy(basicsHelp, 0, helpTexts, 1, basicsSize)
        buildHelpItemsWithIcons()
        setupIconAdapter()
    }

    private fun setupVideoLayout() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById<View>(R.id.video) as VideoView
        helpList = findViewById<View>(R.id.help_list_view) as ListView
        // The list's top padding leaves room for the status bar plus the video. video_host pushes
        // the video itself below the status bar.
        helpList!!.setPadding(0, (videoHeight + statusBarHeight), 0, bottomPadding)
        findViewById<View>(R.id.navigation_bar).layoutParams =
                (findViewById<View>(R.id.navigation_bar).layoutParams.apply {
            height = bottomPadding
        })
        findViewById<View>(R.id.video_host).setPadding(0, statusBarHeight, 0, 0)
        videoView!!.layoutParams = (videoView!!.layoutParams.apply {
            height = videoHeight
        })
    }

    private fun playStepVideo() {
        val video: String = when (step) {
            1 -> "android.resource://" + packageName + "/" + R.raw.help_open_app_drawer
            2 -> "android.resource://" + packageName + "/" + R.raw.help_gestures
            3 -> "android.resource://" + packageName + "/" + R.raw.help_contact_search
            4 -> "android.resource://" + packageName + "/" + R.raw.help_home_menu
            else -> return
        }
        playVideo(video)
        loadHelpTexts()
    }


    private fun setupWelcomeScreen() {
        navBarHeight = getNavBarHeight()
        statusBarHeight = getStatusBarHeight()
        // For example, with a 126 px navigation bar and density 3, this gives 126 + 150 = 276 px.
        bottomPadding = navBarHeight + dpToPx(50)
        // The content host is padded by the navigation bar height at both top and bottom, keeping
        // it vertically balanced.
        findViewById<View>(R.id.content_host).setPadding(0, navBarHeight, 0, navBarHeight)
        buttonHost = (findViewById<View>(R.id.buttonHost) as LinearLayout).apply {
            visibility = View.INVISIBLE
        }
        tutorialButton = (findViewById<View>(R.id.goTutorial) as TextView).apply {
            visibility = View.INVISIBLE
        }
        val img: ImageView = findViewById<View>(R.id.welcomeIcon) as ImageView
        val anim = AnimationUtils.loadAnimation(this, R.anim.welcome_anim)
        // The buttons appear and start blinking only after the icon animation ends.
        anim.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationEnd(animation: Animation) {
                buttonHost!!.visibility = View.VISIBLE
                buttonHost!!.startAnimation(AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink))
                tutorialButton!!.visibility = View.VISIBLE
                tutorialButton!!.startAnimation(AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink))
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })
        img.startAnimation(anim)

        val realSize = getRealScreenSize()

        // The integer division happens first. With a real height of 1920 and a 126 px bar: 1794 /
        // 10 = 179, × 6 = 1074 px, about 60% of the height above the bar.
        videoHeight = ((realSize.y - navBarHeight) / 10) * 6
    }

    private fun dpToPx(dp: Int): Int {
        // Converts dp to pixels using the display density. toInt truncates any fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * getSize returns the area available to the app, which can be smaller than the real display
     * size.
     */
    private fun getScreenSize(): Point {
        val mManager  = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mDisplay =  mManager.defaultDisplay
        val size = Point()
        mDisplay.getSize(size)
        return size
    }
}
