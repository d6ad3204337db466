/*
 * Provides the shared base for article viewer screens that show a paged WebViewData payload.
 * Subclasses supply the layout, the views and page-specific behaviour through abstract getters and
 * hooks. onCreate reads a JSON string from ExtendedDataHolder and parses it with Gson. It then
 * styles the toolbar, the dialogs, the text size slider and the bottom page control from the
 * parsed properties. Page changes arrive through onCurrentSelectedIndexChanged, which refreshes
 * the page label, the per-page toolbar actions and the bookmark state. User actions and
 * text-to-speech events go to the Flutter side as named invokeMethod calls on
 * ArticleSDKLauncher.channel, and Boolean replies update the bookmark flags and icons.
 */
package com.sollario.feedapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat

import com.google.gson.Gson
import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.gallery.GalleryActivity
import com.sollario.feedapp.language.Language
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import com.sollario.feedapp.pageBrowser.PageBrowserFragment
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PageBrowserCallback
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerData
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerSection
import com.sollario.feedapp.utilities.IconHandler.Companion.getIcon

import io.flutter.plugin.common.MethodChannel

import java.io.Serializable

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Implements ITextToSpeechCallback so the text-to-speech view registered in initTts reports seek,
 * play, bookmark and close events back to this activity.
 */
abstract class WebViewBaseActivity : AppCompatActivity(), TextToSpeechView.ITextToSpeechCallback {

    /**
     * Page index attached to every text-to-speech, panel-visibility and destroy message.
     * updateItemActions sets it, so it follows the page whose actions were bound last.
     */
    var mCurrentPageIndex: Int = 0
    /**
     * Page index used for the page label and the isBookmarked query. It starts at
     * webViewProperties.startIndex and is replaced in onCurrentSelectedIndexChanged.
     */
    var currentSelectedIndex: Int = 0
    /**
     * Set only in onCreate from the JSON payload; reading it before that parse succeeds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webViewData: WebViewData
    /**
     * Article bookmark state for the current page. It is set from the isBookmarked reply and
     * flipped locally after each save or remove message.
     */
    var isCurrentItemSaved: Boolean = false
    /**
     * Text-to-speech bookmark state, set only from the isTTSBookmarked reply and pushed into the
     * text-to-speech view.
     */
    var isCurrentAudioSaved: Boolean = false
    /**
     * Target state of the two sliding panels. Each toggle flips its flag right after starting the
     * animation, not when the animation ends.
     */
    var isTextSizePanelOpen: Boolean = false
    var isTextToSpeechPanelOpen: Boolean = false
    /**
     * When true, the page browser and page label logic run even if hasPageBrowser is false.
     */
    var alwaysShowBottomToolbar: Boolean = false
    /**
     * Subclasses supply the layout id and every view. The getters are called again on each use
     * rather than cached here, so they have to keep returning views from the layout set in
     * onCreate.
     */
    abstract fun getLayoutId(): Int
    abstract fun getShareButtonView(): ImageView
    abstract fun getBackButtonView(): ImageView
    abstract fun getBookmarkButtonView(): ImageView
    abstract fun getTextSizeButtonView(): ImageView
    abstract fun getTextToSpeechImageView(): ImageView
    abstract fun getSeekbar(): CustomSeekBar
    abstract fun getTextToSpeechView(): TextToSpeechView
    abstract fun getTargetToolbar(): Toolbar
    abstract fun getTargetToolbarShadow(): ImageView
    abstract fun getTtsContainer(): ViewGroup
    abstract fun getPageControlText(): TextView
    abstract fun getPageControlNext(): TextView
    abstract fun getPageControlPrevious(): TextView
    abstract fun getPageControl(): View
    abstract fun getSaveButton(): TextView

    /**
     * Hooks the base class calls. setupLanguageTranslations runs last in onCreate and
     * pageBrowserNotConfigured runs when hasPageBrowser is false. clickPageBrowserItem receives a
     * page's index into webViewPages, clickedForward and clickedBack come from the page control
     * arrows, updateTextSize comes from the slider, and checkMetering runs on each page change.
     */
    abstract fun setupLanguageTranslations()
    abstract fun pageBrowserNotConfigured()
    abstract fun clickPageBrowserItem(index: Int)
    abstract fun clickedForward()
    abstract fun clickedBack()
    abstract fun updateTextSize(textSize: Float, number: Int)
    abstract fun checkMetering(index: Int, value: Int)

    /**
     * Handler() binds to the looper of the thread that constructs the activity.
     */
    var mHandler = Handler()
    var isAnimatingAppBars = false
    /**
     * Running this Runnable only clears isAnimatingAppBars.
     */
    var scrollListener: Runnable = Runnable {
        isAnimatingAppBars = false
    }
    /**
     * Folder name handed to getIcon for every toolbar icon lookup. It stays empty until onCreate
     * reads webViewProperties.iconFolder.
     */
    var iconFolder = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every step below is inside one try. Any failure, such as a null iconFolder hitting the
        // !! below, skips the rest of setup and only prints the stack trace.
        try {
            // Screens with a diagonal of at least 7 inches may rotate with the sensor; other
            // screens keep the orientation already requested.
            if (isTablet()) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }

            // The layout has to be set before initTts and the setup calls, because they fetch
            // views through the abstract getters.
            setContentView(getLayoutId())

            initTts()

            // The payload is a HashMap stored under "data" whose "webViewData" entry is a JSON
            // string. Without the "data" extra nothing after initTts runs, and webViewData stays
            // uninitialised.
            val extendedDataHolder = ExtendedDataHolder.getInstance()
            if (extendedDataHolder.hasExtra("data")) {
                val data = extendedDataHolder.getExtra("data") as java.util.HashMap<String, String>
                val dataString = data["webViewData"]

                if (dataString != null) {
                    // The string is parsed by JSONObject and serialised again before Gson maps it
                    // to WebViewData, so malformed JSON throws here and lands in the catch.
                    val jsonObj = org.json.JSONObject(dataString)
                    webViewData = Gson().fromJson(jsonObj.toString(), WebViewData::class.java)
                }

                iconFolder = webViewData.webViewProperties.iconFolder!!
                // The start index selects the initial page for the page label and bookmark queries
                // until onCurrentSelectedIndexChanged replaces it.
                currentSelectedIndex = webViewData.webViewProperties.startIndex

                // All four calls read webViewData. setupPageBrowser ends by writing the page label
                // from the currentSelectedIndex set just above.
                setupToolbar()
                setupDialogsDesign()
                setupTextSizeDialog()
                setupPageBrowser()

                // Called last, after every view has been styled and labelled by the setup calls.
                setupLanguageTranslations()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers this activity as the text-to-speech callback, so that view's events reach
     * onSeekBarChanged, togglePlayback, onBookmarkClicked and onClose.
     */
    protected fun initTts() {
        getTextToSpeechView()?.setTextToSpeechCallback(this)
    }

    /**
     * Styles the toolbar from webViewProperties: icon tint, corner radii and background tint. It
     * then installs the toolbar as the support action bar with an empty title and a back arrow
     * that finishes the activity.
     */
    open fun setupToolbar() {
        try {
            val toolbarColor = webViewData.webViewProperties.toolbarColor
            val iconColor = webViewData.webViewProperties.toolbarIconColor

            // Icons are tinted only when both colours are present; toolbarColor alone leaves the
            // icons untinted.
            if (toolbarColor != null && iconColor != null) {
                setDrawableTint(iconColor, getBackButtonView()!!)
                setDrawableTint(iconColor, getShareButtonView()!!)
                setDrawableTint(iconColor, getBookmarkButtonView()!!)
                setDrawableTint(iconColor, getTextSizeButtonView()!!)
                setDrawableTint(iconColor, getTextToSpeechImageView()!!)
            }

            // Header radii come from headerCornerRadiusStyle. When it is null, the drawable keeps
            // the corners defined in its resource.
            val cornerRadius = webViewData.webViewProperties.headerCornerRadiusStyle
            val layerDrawable =
                ContextCompat.getDrawable(this, R.drawable.toolbar) as LayerDrawable?

            if (cornerRadius != null && layerDrawable != null) {
                val gradientDrawable =
                    layerDrawable.findDrawableByLayerId(R.id.gradient_drawable_item) as GradientDrawable
                // float array of radii should has exactly 8 elements
                val radii = floatArrayOf(
                    cornerRadius.topLeft, cornerRadius.topLeft,
                    cornerRadius.topRight, cornerRadius.topRight,
                    cornerRadius.bottomRight, cornerRadius.bottomRight,
                    cornerRadius.bottomLeft, cornerRadius.bottomLeft
                )

                // GradientDrawable takes radii as x,y pairs in the order top-left, top-right,
                // bottom-right, bottom-left. Repeating each value gives circular corners; for
                // example, topLeft 12 yields 12,12 for that corner.
                gradientDrawable.cornerRadii = radii
            }

            // The toolbar background is the tinted layer drawable. A colour such as "1E88E5"
            // becomes "#1E88E5" before parsing.
            if (toolbarColor != null) {
                setBackgroundDrawableColor(getTargetToolbar(), layerDrawable!!, toolbarColor)
            }

            // Once the toolbar is the support action bar, the action bar gets its own toolbar
            // drawable, its home icon hidden and its title set to an empty string.
            setSupportActionBar(getTargetToolbar())

            val actionBar = supportActionBar
            actionBar?.setBackgroundDrawable(getDrawableCompat(R.drawable.toolbar))
            actionBar?.setDisplayShowHomeEnabled(false)
            actionBar?.setTitle("")

            val backButton = getBackButtonView()
            val backButtonIcon = getDrawableCompat(R.drawable.back_arrow)
            backButton.setImageDrawable(backButtonIcon)

            // Back goes through finish, which first notifies the Flutter side with
            // closeLiveArticle.
            backButton.setOnClickListener { finish() }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Applies the header radii to the rounded_edge drawable and uses it as the background for both
     * the text size container and the text-to-speech view. With no radius style, the drawable
     * keeps the corners from its resource.
     */
    fun setupDialogsDesign() {
        val cornerRadius = webViewData.webViewProperties.headerCornerRadiusStyle
        val layerDrawable =
            ContextCompat.getDrawable(this, R.drawable.rounded_edge) as LayerDrawable?

        if (cornerRadius != null && layerDrawable != null) {
            val gradientDrawable =
                layerDrawable.findDrawableByLayerId(R.id.gradient_drawable_shape_item) as GradientDrawable
            // float array of radii should has exactly 8 elements
            val radii = floatArrayOf(
                cornerRadius.topLeft, cornerRadius.topLeft,
                cornerRadius.topRight, cornerRadius.topRight,
                cornerRadius.bottomRight, cornerRadius.bottomRight,
                cornerRadius.bottomLeft, cornerRadius.bottomLeft
            )

            gradientDrawable.cornerRadii = radii
        }

        getTtsContainer().background = layerDrawable
        getTextToSpeechView().background = layerDrawable
    }

    /**
     * Opens GalleryActivity with the page's gallery list and, when it is set, the footer corner
     * style. Failures to start are caught and printed.
     */
    protected fun launchGallery(webViewPage: WebViewPage) {
        try {
            val intent = Intent(applicationContext, GalleryActivity::class.java)
            // The gallery list goes in as a Serializable extra under "galleryItems"; a null
            // gallery is passed as null.
            intent.putExtra("galleryItems", webViewPage.gallery as Serializable?)


            val cornerRadius = webViewData.webViewProperties.footerCornerRadiusStyle
            if (cornerRadius != null) {
                intent.putExtra(
                    "backgroundRadiusStyle",
                    cornerRadius
                )
            }

            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tints an image view from a hex string given without the leading "#". Empty strings are
     * ignored, and an unparseable colour throws inside parseColor, which is caught and printed.
     */
    protected fun setDrawableTint(color: String, view: ImageView) {
        try {
            // Do nothing if color is empty
            if (color.isNullOrEmpty()) {
                return
            }
            ImageViewCompat.setImageTintList(
                view, ColorStateList.valueOf(Color.parseColor("#$color"))
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the text colour and recolours every compound drawable with SRC_IN, which keeps each
     * icon's shape and replaces its colour. Null slots of the four-element compound drawable array
     * are skipped.
     */
    protected fun setTextViewColor(textView: TextView, color: Int) {
        try {
            textView.setTextColor(color)
            for (drawable in textView.compoundDrawables) {
                drawable?.colorFilter =
                    PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resolves a drawable against the application context. The !! throws NullPointerException if
     * the lookup returns null.
     */
    protected fun getDrawableCompat(drawable: Int): Drawable {
        return AppCompatResources.getDrawable(applicationContext, drawable)!!
    }

    /**
     * Tints the whole drawable with the hex colour and sets it as the view's background. An empty
     * colour leaves both untouched.
     */
    protected fun setBackgroundDrawableColor(
        view: View, drawable: Drawable, color: String
    ) {
        try {
            // Do nothing if color is empty
            if (color.isNullOrEmpty()) {
                return
            }

            DrawableCompat.setTint(
                drawable,
                Color.parseColor("#$color")
            )
            view.background = drawable
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When hasPageBrowser is true, shows and styles the bottom page control. The label opens the
     * browser, the arrows call the subclass navigation hooks, and text and arrows take the icon
     * colour. The background takes the footer radii and the toolbar colour. Otherwise control
     * passes to pageBrowserNotConfigured.
     */
    protected fun setupPageBrowser() {
        try {
            if (webViewData.webViewProperties.hasPageBrowser) {
                getPageControl().visibility = View.VISIBLE
                getPageControlText()!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        prepareAndShowPageBrowser(webViewData.webViewPages)
                    }

                })

                // Next calls clickedBack and previous calls clickedForward. This pairing matches
                // updatePageControl, where "back" means a higher index.
                getPageControlNext()!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        clickedBack()
                    }
                })

                getPageControlPrevious()!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        clickedForward()
                    }
                })

                // As in setupToolbar, the text and arrows are coloured only when both colours
                // exist.
                val toolbarColor = webViewData.webViewProperties.toolbarColor
                val iconColor = webViewData.webViewProperties.toolbarIconColor

                if (toolbarColor != null && iconColor != null) {
                    val iconInt = Color.parseColor("#$iconColor")

                    setTextViewColor(getPageControlText(), iconInt)
                    setTextViewColor(getPageControlNext(), iconInt)
                    setTextViewColor(getPageControlPrevious(), iconInt)
                }

                // Footer radii are applied to both gradient layers of bottombar, so the two layers
                // share the same corners.
                val cornerRadius = webViewData.webViewProperties.footerCornerRadiusStyle
                val layerDrawable = ContextCompat.getDrawable(this, R.drawable.bottombar) as LayerDrawable?

                if (cornerRadius != null && layerDrawable != null) {
                    val gradientDrawable =
                        layerDrawable.findDrawableByLayerId(R.id.gradient_drawable_item) as GradientDrawable
                    val gradientShapeDrawable =
                        layerDrawable.findDrawableByLayerId(R.id.gradient_drawable_shape_item) as GradientDrawable
                    // float array of radii should has exactly 8 elements
                    val radii = floatArrayOf(
                        cornerRadius.topLeft, cornerRadius.topLeft,
                        cornerRadius.topRight, cornerRadius.topRight,
                        cornerRadius.bottomRight, cornerRadius.bottomRight,
                        cornerRadius.bottomLeft, cornerRadius.bottomLeft
                    )

                    gradientDrawable.cornerRadii = radii
                    gradientShapeDrawable.cornerRadii = radii
                }


                // The whole layer drawable is tinted, so every layer takes the toolbar colour. A
                // null or empty colour leaves the resource colours.
                if (!toolbarColor.isNullOrEmpty()) {
                    DrawableCompat.setTint(layerDrawable!!, Color.parseColor("#$toolbarColor"))
                }

                getPageControl().background = layerDrawable

                // Writes the initial label for currentSelectedIndex.
                updatePageControl()
            } else {
                pageBrowserNotConfigured()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Groups pages by their section into PagePickerSection lists and opens the browser. It runs
     * only when hasPageBrowser or alwaysShowBottomToolbar is true.
     */
    protected fun prepareAndShowPageBrowser(webViewPages: ArrayList<WebViewPage>) {
        try {
            if (!webViewData.webViewProperties.hasPageBrowser && !alwaysShowBottomToolbar) {
                return
            }

            // mutableMapOf keeps insertion order, so sections appear in the order of their first
            // page. For example, sections A, B, A give A with indexes 0 and 2, then B with 1.
            val sections: MutableMap<String, ArrayList<PagePickerData>> = mutableMapOf()
            for (i in webViewPages.indices) {
                val webviewPage: WebViewPage = webViewPages[i]
                val section = webviewPage.section

                if (!sections.containsKey(section)) {
                    sections[section] = ArrayList()
                }

                var image = webviewPage.coverImage

                // A page without a cover image shows its first gallery image.
                if (image.isNullOrEmpty()) {
                    if (webviewPage.gallery != null && webviewPage.gallery.size > 0) {
                        image = webviewPage.gallery[0].image
                    }
                }

                // Each entry keeps i, its index in webViewPages, which the browser callback later
                // passes to clickPageBrowserItem.
                sections[section]?.add(
                    PagePickerData(
                        i,
                        image,
                        webviewPage.title,
                        webviewPage.subtitle
                    )
                )
            }

            val pagePickerSections: MutableList<PagePickerSection> = arrayListOf()
            for (key in sections.keys) {
                val pagePickerSection = PagePickerSection(key, sections[key])
                pagePickerSections.add(pagePickerSection)
            }

            showPageBrowser(pagePickerSections)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Counts all items, fills the title placeholders and shows PageBrowserFragment tagged
     * "PAGEBROWSER". A tap on an item forwards that item's page index to clickPageBrowserItem.
     */
    protected fun showPageBrowser(pages: List<PagePickerSection>) {
        try {
            var totalItems = 0
            for (page in pages) {
                // items!! throws for a section whose item list is null; sections built in
                // prepareAndShowPageBrowser pass a non-null list.
                totalItems += page.items!!.size
            }

            var pageBrowserTitleString = webViewData.webViewProperties.pageBrowserTitleString
            // {PAGENUM} is always replaced with 1 and {TOTALNUM} with the item total. For example,
            // "Page {PAGENUM} of {TOTALNUM}" with 12 items becomes "Page 1 of 12".
            if (pageBrowserTitleString.contains("{PAGENUM}")) {
                pageBrowserTitleString =
                    pageBrowserTitleString.replace("{PAGENUM}", "" + 1) // + 1 for != 0
            }

            if (pageBrowserTitleString.contains("{TOTALNUM}")) {
                pageBrowserTitleString =
                    pageBrowserTitleString.replace("{TOTALNUM}", "" + totalItems)
            }

            val fragmentManager = supportFragmentManager
            val fragment = PageBrowserFragment.getInstance(
                pageBrowserTitleString, pages, 0, webViewData.webViewProperties.headerCornerRadiusStyle,
                object : PageBrowserCallback {
                    // data.index, the page's position in webViewPages, is what gets forwarded
                    // rather than position; a null item does nothing.
                    override fun onItemClicked(position: Int, data: PagePickerData?) {
                        try {
                            if (data != null) {
                                clickPageBrowserItem(data.index)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            fragment.show(fragmentManager, "PAGEBROWSER")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fades the toolbar, its shadow and, with a page browser, the page control from alpha 0 to 1
     * over 400 ms. It does nothing when the toolbar is already visible.
     */
    protected fun showNavBar() {
        try {
            if (getTargetToolbar()?.visibility != View.VISIBLE) {
                val animator =
                    ValueAnimator.ofFloat(
                        0f,
                        1f
                    )
                animator.duration = 400

                animator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    getTargetToolbar().alpha = value
                    getTargetToolbar().requestLayout()
                    getTargetToolbarShadow().alpha = value
                    getTargetToolbarShadow().requestLayout()

                    if (webViewData.webViewProperties.hasPageBrowser) {
                        getPageControl().alpha = value
                        getPageControl().requestLayout()
                    }
                }

                animator.addListener(object : AnimatorListenerAdapter() {
                    // Views are made visible when the animation starts, so the fade-in is seen
                    // from its first frames.
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)

                        getTargetToolbar()?.let { toolbar ->
                            toolbar.visibility = View.VISIBLE
                            getTargetToolbarShadow().visibility = View.VISIBLE

                            if (webViewData.webViewProperties.hasPageBrowser) {
                                getPageControl().visibility = View.VISIBLE
                            }
                        }
                    }
                })

                animator.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the same views while the toolbar is visible, either with a 400 ms fade or at once.
     * Overlay mode uses GONE, which frees the views' layout space; otherwise INVISIBLE keeps that
     * space.
     */
    protected fun hideNavBar(usesAnimation: Boolean, isOverlayMode: Boolean) {
        try {
            if (getTargetToolbar()?.visibility == View.VISIBLE) {
                if (usesAnimation) {
                    val animator =
                        ValueAnimator.ofFloat(
                            1f,
                            0f
                        )
                    animator.duration = 400

                    animator.addUpdateListener { animation ->
                        val value = animation.animatedValue as Float
                        getTargetToolbar().alpha = value
                        getTargetToolbar().requestLayout()
                        getTargetToolbarShadow().alpha = value
                        getTargetToolbarShadow().requestLayout()

                        if (webViewData.webViewProperties.hasPageBrowser) {
                            getPageControl().alpha = value
                            getPageControl().requestLayout()
                        }
                    }

                    animator.addListener(object : AnimatorListenerAdapter() {
                        // Visibility changes only at the end, so the fade to 0 stays on screen.
                        // Alpha is left at 0 afterwards, and showNavBar raises it again.
                        override fun onAnimationEnd(animation: Animator) {
                            val nextVisibility =
                                if (isOverlayMode) View.GONE else View.INVISIBLE

                            getTargetToolbar().visibility =
                                nextVisibility

                            getTargetToolbarShadow().visibility =
                                nextVisibility

                            if (webViewData.webViewProperties.hasPageBrowser) {
                                getPageControl().visibility = nextVisibility
                            }
                        }
                    })

                    animator.start()
                } else {
                    // Without animation, alpha is left unchanged and only visibility is switched.
                    val nextVisibility =
                        if (isOverlayMode) View.GONE else View.INVISIBLE
                    getTargetToolbar().visibility =
                        nextVisibility
                    getTargetToolbarShadow().visibility =
                        nextVisibility
                    if (webViewData.webViewProperties.hasPageBrowser) {
                        getPageControl().visibility = nextVisibility
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the bottom label. With a page browser it shows the configured bottomNavigationLabel,
     * otherwise "Page N of M" with Language overrides. Nothing runs when neither hasPageBrowser
     * nor alwaysShowBottomToolbar is set.
     */
    protected fun updatePageControl() {
        try {
            if (!webViewData.webViewProperties.hasPageBrowser && !alwaysShowBottomToolbar) {
                return
            }

            val isBackVisible = currentSelectedIndex < webViewData.webViewPages.size - 1
            val isForwardVisible = currentSelectedIndex > 0

            if (webViewData.webViewProperties.hasPageBrowser) {
                getPageControlText().setText(webViewData.webViewProperties.bottomNavigationLabel.toString())
            } else {
                // These defaults stay when Language has no instance or its strings are empty.
                var page = "Page"
                var of = "of"
                val language = Language.getInstance()
                if (language != null) {
                    if (!TextUtils.isEmpty(language.page)) {
                        page = language.page
                    }

                    if (!TextUtils.isEmpty(language.of)) {
                        of = language.of
                    }
                }

                // The 0-based index is shown 1-based, so index 2 of 5 pages reads "Page 3 of 5".
                getPageControlText().setText("$page ${currentSelectedIndex + 1} $of ${webViewData.webViewPages.size}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards the text-to-speech seek value with the current page index as ttsSeekBarChanged. The
     * call is skipped when the channel is null.
     */
    override fun onSeekBarChanged(value: Int) {
        try {
            val map =
                java.util.HashMap<String, Any>()
            map["index"] = mCurrentPageIndex
            map["seekBarValue"] = value

            ArticleSDKLauncher.channel?.invokeMethod("ttsSeekBarChanged", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards play or pause for the current page as ttsTogglePlayback.
     */
    override fun togglePlayback(play: Boolean) {
        try {
            val map =
                java.util.HashMap<String, Any>()
            map["index"] = mCurrentPageIndex
            map["play"] = play

            ArticleSDKLauncher.channel?.invokeMethod("ttsTogglePlayback", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends ttsToggleBookmark and then asks isTTSBookmarked, so the bookmark state is set from the
     * reply rather than toggled locally.
     */
    override fun onBookmarkClicked() {
        try {
            val map =
                java.util.HashMap<String, Any>()
            map["index"] = mCurrentPageIndex
            ArticleSDKLauncher.channel?.invokeMethod("ttsToggleBookmark", map)
            checkIsTTSBookMarked(mCurrentPageIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Close from the text-to-speech view runs the same toggle as the toolbar button.
     */
    override fun onClose() {
        try {
            toggleTextToSpeechPanel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Animates the text-to-speech view's height between 0 and 250 dp over 400 ms and flips
     * isTextToSpeechPanelOpen. It then swaps the toolbar icon and reports the new state to the
     * Flutter side via ttsPanelVisibility.
     */
    fun toggleTextToSpeechPanel() {
        try {
            val dp = resources.displayMetrics.density
            // This is 250 dp in pixels; for example, density 3.0 gives 750.
            val maxHeight: Int = (250 * dp).roundToInt()
            var startHeight = 0
            var endHeight = maxHeight

            // The description names what the next tap does: "Open" by default, replaced by "Close"
            // when the panel is about to open.
            getTextToSpeechImageView().contentDescription = "Open Text To Speech Dialog"

            if (isTextToSpeechPanelOpen) {
                startHeight = maxHeight
                endHeight = 0
            } else {
                getTextToSpeechImageView().contentDescription = "Close Text To Speech  Dialog"
            }

            val animator = ValueAnimator.ofInt(startHeight, endHeight)
            animator.duration = 400

            animator.addUpdateListener { animation ->
                val textToSpeechView = getTextToSpeechView()
                val layoutParams = textToSpeechView.layoutParams
                layoutParams.height = animation.getAnimatedValue() as Int
                textToSpeechView.requestLayout()
            }

            animator.start()

            // The flag flips as soon as the animation starts. A second tap within the 400 ms
            // therefore starts a new animation from the opposite end height.
            isTextToSpeechPanelOpen = !isTextToSpeechPanelOpen

            if (isTextToSpeechPanelOpen) {
                getTextToSpeechImageView()
                    ?.setImageDrawable(getIcon("text_to_speech_active", iconFolder, packageName, resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    })
            } else {
                getTextToSpeechImageView()
                    .setImageDrawable(getIcon("text_to_speech_inactive", iconFolder, packageName, resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    })
            }

            // The message carries the new open state and mCurrentPageIndex.
            val map =
                HashMap<String, Any>()
            map["isOpen"] = isTextToSpeechPanelOpen
            map["index"] = mCurrentPageIndex

            ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the Flutter side whether the page at index has a text-to-speech bookmark. A Boolean
     * reply updates isCurrentAudioSaved and the view; other replies, errors and notImplemented
     * leave the state as it was.
     */
    protected fun checkIsTTSBookMarked(index: Int) {
        try {
            ArticleSDKLauncher.channel?.invokeMethod(
                "isTTSBookmarked",
                index,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        try {
                            if (result is Boolean) {

                                isCurrentAudioSaved = result

                                if (getTextToSpeechView() != null) {
                                    getTextToSpeechView().setBookMarked(isCurrentAudioSaved)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?
                    ) {
                    }

                    override fun notImplemented() {
                    }
                }
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps the stored text size multiplier to slider steps of 0.25 starting at 0.25, and reports
     * each new step to updateTextSize.
     */
    open fun setupTextSizeDialog() {
        try {
            // progress = (multiplier - 0.25) / 0.25, truncated, so 1.0 gives 3 and 1.1 also gives
            // 3. It is set before the listener is attached, so this initial value does not reach
            // updateTextSize.
            getSeekbar().progress = ((webViewData.webViewProperties.textSizeMultiplier.toDouble() - 0.25) / 0.25).toInt()

            getSeekbar().setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // This is the inverse of the mapping above: progress 3 gives 0.25 + 0.75 =
                    // 1.0. The raw progress is passed alongside.
                    updateTextSize(0.25f + (0.25f * progress), progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Do nothing
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Entry point for page changes. It stores the index, sends articleViewed and pageIndex, and
     * asks isBookmarked to set the bookmark icon. It then refreshes the label, metering, actions
     * and text-to-speech bookmark for the new page.
     */
    open fun onCurrentSelectedIndexChanged(index: Int, value: Int) {
        // Set first because updatePageControl and checkIsTTSBookMarked below read
        // currentSelectedIndex.
        currentSelectedIndex = index
        var map = HashMap<String, Any>()
        map["index"] = index
        ArticleSDKLauncher.channel?.invokeMethod("articleViewed", map)
        ArticleSDKLauncher.channel?.invokeMethod("pageIndex", map)

        // isBookmarked gets the index as a string, for example "4", while the two calls above send
        // a map.
        ArticleSDKLauncher.channel
            ?.invokeMethod("isBookmarked", "" + currentSelectedIndex, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    try {
                        if (result is Boolean) {

                            // The reply sets isCurrentItemSaved, which the bookmark button's click
                            // handler reads to choose between save and remove.
                            isCurrentItemSaved = result

                            if (isCurrentItemSaved) {
                                getBookmarkButtonView().setImageDrawable(
                                    getIcon("bookmarkactive", iconFolder, packageName, resources)?.let {
                                        getDrawableCompat(
                                            it
                                        )
                                    }
                                )
                            } else {
                                getBookmarkButtonView().setImageDrawable(
                                    getIcon( "bookmarkinactive", iconFolder, packageName, resources)?.let {
                                        getDrawableCompat(
                                            it
                                        )
                                    }
                                )
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                }

                override fun notImplemented() {
                }
            })

        // updateItemActions below sets mCurrentPageIndex and closes the text-to-speech panel if it
        // is open.
        updatePageControl()
        checkMetering(index, 0)
        updateItemActions(index)
        checkIsTTSBookMarked(currentSelectedIndex)
    }

    /**
     * Binds the toolbar buttons to the page at index. Each of "textSize", "share", "textToSpeech"
     * and "bookmark" found in the page's actions shows its button with a new listener; a missing
     * action hides the button. Listeners capture index, so they act on this page until the next
     * call. mCurrentPageIndex is set before the lookup, and an out-of-range index throws in get,
     * which is caught.
     */
    fun updateItemActions(index: Int) {
        try {
            val toolbarColor = webViewData.webViewProperties.toolbarColor
            val iconColor = webViewData.webViewProperties.toolbarIconColor

            mCurrentPageIndex = index
            val pageData = webViewData.webViewPages.get(index)
            val actions = pageData.actions
            val textSize = getTextSizeButtonView()

            // The icon reflects the text size panel's current state, because this method does not
            // close that panel on a page change.
            if (actions.contains("textSize")) {
                textSize.visibility = View.VISIBLE

                if (isTextSizePanelOpen) {
                    textSize.setImageDrawable(
                        getIcon("text_size_active", iconFolder, packageName, textSize.getResources())?.let {
                            getDrawableCompat(
                                it
                            )
                        }
                    )
                } else {
                    textSize.setImageDrawable(
                        getIcon("textsize", iconFolder, packageName, textSize.getResources())?.let {
                            getDrawableCompat(
                                it
                            )
                        }
                    )
                }

                textSize.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Opening the text size panel first closes an open text-to-speech panel.
                        if (isTextToSpeechPanelOpen) {
                            toggleTextToSpeechPanel()
                        }

                        toggleTextSizePanel(getTtsContainer())
                    }
                })
            } else {
                getTextSizeButtonView().visibility = View.GONE
            }

            val share = getShareButtonView()

            if (actions.contains("share")) {
                share.visibility = View.VISIBLE
                share.setImageDrawable(
                    getIcon("share", iconFolder, packageName, share.getResources())?.let {
                        getDrawableCompat(
                            it
                        )
                    }
                )
                share.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // shareArticle receives, as a string, the page index captured when the
                        // actions were bound.
                        ArticleSDKLauncher.channel?.invokeMethod("shareArticle", "" + index)
                    }
                })
            } else {
                getShareButtonView().visibility = View.GONE
            }

            val textToSpeech = getTextToSpeechImageView()

            if (actions.contains("textToSpeech")) {
                textToSpeech.visibility = View.VISIBLE

                if (isTextToSpeechPanelOpen) {
                    textToSpeech.setImageDrawable(
                        getIcon("text_to_speech_active", iconFolder, packageName, textToSpeech.getResources())?.let {
                            getDrawableCompat(
                                it
                            )
                        }
                    )
                    getTextToSpeechImageView().contentDescription = "Close Text To Speech  Dialog"
                } else {
                    textToSpeech.setImageDrawable(
                        getIcon("text_to_speech_inactive", iconFolder, packageName, textToSpeech.getResources())?.let {
                            getDrawableCompat(
                                it
                            )
                        }
                    )
                    getTextToSpeechImageView().contentDescription = "Open Text To Speech Dialog"
                }

                textToSpeech.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Likewise, an open text size panel is closed before the text-to-speech
                        // panel toggles.
                        if (isTextSizePanelOpen) {
                            toggleTextSizePanel(getTtsContainer())
                        }

                        toggleTextToSpeechPanel()
                    }
                })
            } else {
                getTextToSpeechImageView().visibility = View.GONE
            }

            // The save button only toggles the text size panel.
            getSaveButton().setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    toggleTextSizePanel(getTtsContainer())
                }

            })

            val saveButton = getBookmarkButtonView()

            if (actions.contains("bookmark")) {
                var eventName: String

                saveButton.visibility = View.VISIBLE

                saveButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        var image =
                            getIcon("bookmarkinactive", iconFolder, packageName, saveButton.getResources())

                        // The choice uses the state before the tap. An unsaved page sends
                        // saveArticle with the active icon; a saved page sends removeArticle with
                        // the inactive one. The flag flips afterwards, so unsaved page 3 sends
                        // saveArticle "3" and becomes saved.
                        if (!isCurrentItemSaved) {
                            image = getIcon(
                                "bookmarkactive",
                                iconFolder,
                                packageName,
                                saveButton.getResources()
                            )

                            eventName = "saveArticle"
                        } else {
                            eventName = "removeArticle"
                        }

                        ArticleSDKLauncher.channel?.invokeMethod(eventName, "" + index)

                        // The icon is tinted only when both toolbar colours are set.
                        saveButton .setImageDrawable(
                            image?.let {
                                getDrawableCompat(
                                    it
                                )
                            })
                        if (toolbarColor != null && iconColor != null) {
                            setDrawableTint(iconColor, getBookmarkButtonView())
                        }

                        isCurrentItemSaved = !isCurrentItemSaved
                    }

                })
            } else {
                saveButton.visibility = View.GONE
            }

            // A page change closes an open text-to-speech panel, which also reports
            // ttsPanelVisibility as false.
            if (isTextToSpeechPanelOpen) {
                toggleTextToSpeechPanel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs the same height animation as the text-to-speech panel, but on the given target; every
     * call here passes the text size container. It flips isTextSizePanelOpen and the text size
     * icon and sends no message to the Flutter side.
     */
    fun toggleTextSizePanel(target: View) {
        try {
            val maxHeight: Int = (250 * resources.displayMetrics.density).roundToInt()
            var startHeight = 0
            var endHeight = maxHeight

            // As with the text-to-speech button, the description names the next action.
            getTextSizeButtonView()?.contentDescription = "Open Text Size Picker"

            if (isTextSizePanelOpen) {
                startHeight = maxHeight
                endHeight = 0
            } else {
                getTextSizeButtonView()?.contentDescription = "Close Text Size Picker"
            }

            val animator = ValueAnimator.ofInt(startHeight, endHeight)
            animator.duration = 400

            animator.addUpdateListener { animation ->
                val layoutParams = target.layoutParams
                layoutParams.height = animation.getAnimatedValue() as Int
                target.requestLayout()
            }

            animator.start()

            isTextSizePanelOpen = !isTextSizePanelOpen

            if (isTextSizePanelOpen) {
                getTextSizeButtonView()?.setImageDrawable(
                    getIcon("text_size_active", iconFolder, packageName, resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    }
                )
            } else {
                getTextSizeButtonView()?.setImageDrawable(
                    getIcon("textsize", iconFolder, packageName, resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends closeLiveArticle before the activity finishes, whether finish comes from the back
     * button or any other caller.
     */
    override fun finish() {
        ArticleSDKLauncher.channel?.invokeMethod("closeLiveArticle", null)
        super.finish()
    }

    /**
     * Reports the text-to-speech panel as closed for the last page index before destruction,
     * whatever the panel's actual state.
     */
    override fun onDestroy() {
        try {
            val map = java.util.HashMap<String, Any>()
            map["isOpen"] = false
            map["index"] = mCurrentPageIndex

            ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", map)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * Estimates the physical diagonal from pixels and dpi. For example, 1080 by 2340 pixels at 420
     * dpi gives about 2.57 by 5.57 inches and a diagonal of about 6.14 inches, so not a tablet. A
     * diagonal of 7 inches or more counts as a tablet.
     */
    protected fun isTablet(): Boolean {
        val context: Context = applicationContext
        val accurateWidth: Float =
            context.getResources().getDisplayMetrics().widthPixels /
                    context.getResources().getDisplayMetrics().xdpi
        val accurateHeight: Float =
            context.getResources().getDisplayMetrics().heightPixels /
                    context.getResources().getDisplayMetrics().ydpi
        val diagonalInches: Double =
            sqrt(accurateWidth.toDouble().pow(2) + accurateHeight.toDouble().pow(2))
        if (diagonalInches >= 7.0) {
            return true
        } else {
            return false
        }
    }
}
