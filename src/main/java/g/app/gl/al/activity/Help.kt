/*
 * Shows help as a short sequence of steps. The "which" intent extra picks the start. Steps 1 to 4
 * play a looping raw video above a list of text lines. Step 5 switches to a "basics" layout of
 * image and text rows, where one row can be scrolled to and briefly animated. Control flows from
 * onCreate or showNext through nextStep and showCurrentStep into either the video path
 * (loadVideoForStep, applyStepTexts, bindTextAdapter) or the basics path (setupBasicsView,
 * loadBasicsTexts, setupBasicsList). The shared fields step, helpTexts, items and listView carry
 * state between these calls.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import app.gl.dialog.R
import util.DrawableLoader
import util.HandlerHolder

class Help : Activity() {
    private lateinit var videoView: VideoView
    private lateinit var listView: ListView
    private lateinit var helpTexts: Array<String>
    private lateinit var items: MutableList<HelpItem>
    private var videoHeight = 0
    /**
     * Current help step. 1 to 4 are the video steps and 5 is the basics list; nextStep advances it
     * before anything is shown.
     */
    private var step = 0
    /**
     * Row index in the basics list to scroll to and highlight; -1 means none.
     */
    private var selectedPosition = -1
    /**
     * Set once the highlight animation has run, so rebinding rows does not replay it.
     */
    private var highlightShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()

        step = intent.getIntExtra("which", 0)
        // The extra is shifted down past 4, so which=4 and which=3 both end up as step 3, which
        // nextStep turns into the home menu video.
        if (step >= 4) {
            step--
        }
        // Maps the shifted value to a basics row. For example, which=9 gives step 8, so
        // selectedPosition is 8.
        when (step) {
            4 -> selectedPosition = 0
            5 -> selectedPosition = 4
            6 -> selectedPosition = 5
            7 -> selectedPosition = 6
            8 -> selectedPosition = 8
            9 -> selectedPosition = 9
            10 -> selectedPosition = 10
            else -> selectedPosition = -1
        }
        highlightShown = false
        // Any value of 4 or more is capped to 4, so nextStep moves to step 5, the basics list.
        // Only starts below 4 get the video layout.
        if (step > 4) {
            step = 4
        }

        // Integer division comes first. For example, a height of 1920 gives 192 * 6 = 1152 pixels.
        videoHeight = screenSize().y / 10 * 6
        // videoView and listView are only initialized here, which is why the video steps (1 to 4)
        // are only reached when this branch ran.
        if (step < 4) {
            setupSummaryView()
        }
        nextStep()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun showCurrentStep() {
        when {
            step == 0 -> return
            step <= 4 -> loadVideoForStep()
            else -> setupBasicsView()
        }
    }

    private fun nextStep() {
        // Once step is 5, further calls (such as showNext) do nothing.
        if (step <= 4) {
            step += 1
            showCurrentStep()
        }
    }

    fun showNext(v: View) {
        nextStep()
    }

    fun startHome(v: View) {
        finish()
    }

    private fun playVideo(src: String) {
        videoView.setVideoURI(Uri.parse(src))
        videoView.requestFocus()
        videoView.start()
        // Restarting on completion makes the video loop.
        videoView.setOnCompletionListener { mp ->
            mp.start()
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        videoView.setOnErrorListener { mp, what, extra ->
            Toast.makeText(this@Help, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
            try {
                mp.stop()
            } catch (e: Exception) {
            }
            true
        }
    }

    private fun setupSummaryView() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById(R.id.video)
        listView = findViewById(R.id.help_list_view)
        // The top padding equals the video height, so the first list row starts below the area the
        // video takes up.
        listView.setPadding(0, videoHeight, 0, 0)
        val params = videoView.layoutParams
        params.height = videoHeight
        videoView.layoutParams = params
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
    }

    private fun setupBasicsView() {
        setContentView(R.layout.basics_help)
        findViewById<View>(R.id.navigation_bar).visibility = View.GONE
        loadBasicsTexts()
    }

    private fun loadBasicsTexts() {
        helpTexts = resources.getStringArray(R.array.basics_help)
        buildImageItems()
        setupBasicsList()
    }

    private fun setupBasicsList() {
        listView = findViewById(R.id.help_list_view)
        listView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.basics_list_item, items) {
            private var textView: TextView? = null
            private var imageView: ImageView? = null

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                if (view == null) {
                    val inflater = LayoutInflater.from(this@Help)
                    view = inflater.inflate(R.layout.basics_list_item, null, false)
                }
                // Rows 1, 2, 3 and 9 keep whatever image the layout defines, and their icon from
                // items is not applied.
                if (position != 1 && position != 2 && position != 3 && position != 9) {
                    try {
                        imageView = view!!.findViewById(R.id.imageView)
                        imageView!!.setImageDrawable(items[position].icon)
                    } catch (e: Exception) {
                        imageView!!.setImageResource(R.drawable.aug_launcher)
                    }
                }
                try {
                    textView = view!!.findViewById(R.id.textView)
                    textView!!.text = items[position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.cant_load_text)
                }
                // Row 0 also reveals a second image and text that are hidden in the other rows.
                if (position == 0) {
                    try {
                        imageView = view!!.findViewById(R.id.imageView1)
                        imageView!!.visibility = View.VISIBLE
                        imageView!!.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        imageView!!.setImageResource(R.drawable.aug_launcher)
                    }
                    try {
                        textView = view!!.findViewById(R.id.textView1)
                        textView!!.visibility = View.VISIBLE
                        textView!!.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView!!.setText(R.string.cant_load_text)
                    }
                }
                // The highlight is posted with a 200 ms delay, and only until highlightItem sets
                // highlightShown.
                if (position == selectedPosition) {
                    try {
                        if (!highlightShown) {
                            val item = view!!.findViewById<View>(R.id.basic_list_item_host)
                            HandlerHolder.instance.handler.postDelayed({ highlightItem(item, this@Help) }, 200)
                        }
                    } catch (e: Exception) {
                        highlightShown = true
                    }
                }
                return view!!
            }

            private fun highlightItem(item: View, help: Help) {
                val animation = AnimationUtils.loadAnimation(help, R.anim.highlight_help)
                item.startAnimation(animation)
                highlightShown = true
            }

            // Each position has its own view type, so a recycled view is only reused for the same
            // row. This keeps row 0's revealed extras out of other rows.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }
        }
        // Scrolls the list to the row chosen in onCreate.
        listView.setSelection(selectedPosition)
    }

    private fun buildImageItems() {
        items = ArrayList()
        // Has 11 entries, indexed by text position, so the basics_help array must not have more
        // than 11 strings.
        val icons = intArrayOf(
                R.mipmap.basic_ges_new,
                R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add,
                R.mipmap.p_main_img,
                R.mipmap.hided_help_img,
                R.mipmap.owner_help_img,
                R.mipmap.owtogu_img,
                R.mipmap.long_icons,
                R.mipmap.chnge_apps_clr,
                R.mipmap.chnge_apps_clr)

        val textCount = helpTexts.size

        val loader = DrawableLoader(this)

        var item: HelpItem
        for (i in 0 until textCount) {
            item = HelpItem()
            item.text = helpTexts[i]
            item.icon = loader.loadDrawable(icons[i])
            items.add(item)
        }
    }

    private fun loadVideoForStep() {
        when (step) {
            1 -> playVideo("android.resource://$packageName/${R.raw.help_open_app_drawer}")
            2 -> playVideo("android.resource://$packageName/${R.raw.help_gestures}")
            3 -> playVideo("android.resource://$packageName/${R.raw.help_contact_search}")
            4 -> playVideo("android.resource://$packageName/${R.raw.help_home_menu}")
            else -> return
        }
        applyStepTexts()
    }

    /**
     * Loads the step's string array, rebuilds items from it, and rebinds the list created by
     * setupSummaryView.
     */
    private fun applyStepTexts() {
        when (step) {
            1 -> helpTexts = resources.getStringArray(R.array.open_app_drawer_help)
            2 -> helpTexts = resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> helpTexts = resources.getStringArray(R.array.contact_search_help)
            4 -> helpTexts = resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        buildTextItems()
        bindTextAdapter()
    }

    /**
     * Text-only items leave icon null.
     */
    private fun buildTextItems() {
        items = ArrayList()
        var item: HelpItem
        for (text in helpTexts) {
            item = HelpItem()
            item.text = text
            items.add(item)
        }
    }

    private fun bindTextAdapter() {
        // The same per-position view typing as the basics list, over plain text rows.
        listView.adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_list_item, items) {
            private var textView: TextView? = null
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                if (view == null) {
                    val inflater = LayoutInflater.from(this@Help)
                    view = inflater.inflate(R.layout.help_list_item, null, false)
                }
                try {
                    textView = view!!.findViewById(R.id.textView)
                    textView!!.text = items[position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.error)
                }
                return view!!
            }

            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }
        }
    }

    private fun hideActionBar() {
        actionBar?.hide()
    }

    @Suppress("DEPRECATION")
    private fun screenSize(): Point {
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    /**
     * One list row: text is always assigned before the item is added, and icon is set only for
     * basics rows.
     */
    private class HelpItem {
        lateinit var text: String
        var icon: Drawable? = null
    }
}
