package com.sollario.feedapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.language.Language
import com.sollario.feedapp.utils.Utils

import java.io.Serializable

class WebViewFull: WebViewBaseActivity() {

    companion object {
        private val TAG = WebViewFull::class.simpleName
    }

    /**
     * Assigned only in setupViewPager, which runs only when webViewData is non-null. Reading it
     * earlier throws, and the surrounding catch blocks absorb that.
     */
    private lateinit var myPagerAdapter: MyPagerAdapter
    /**
     * While true, the scroll listener leaves the navigation bars alone.
     */
    private var isLockedNavbar = false

    override fun getLayoutId(): Int =
        R.layout.activity_web_view_full

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Without page data there is nothing to page through, so the pager keeps no adapter.
            if (webViewData != null) {
                setupViewPager()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTargetToolbar(): Toolbar {
        return findViewById(R.id.toolbar2)
    }

    override fun getTargetToolbarShadow(): ImageView {
        return findViewById(R.id.toolbar_shadow)
    }

    override fun getPageControl(): View {
        return findViewById<ConstraintLayout>(R.id.page_control)
    }

    override fun getPageControlNext(): TextView {
        return findViewById<ConstraintLayout>(R.id.page_control).findViewById<AppCompatTextView>(R.id.next_button)
    }

    override fun getPageControlPrevious(): TextView {
        return findViewById<ConstraintLayout>(R.id.page_control).findViewById<AppCompatTextView>(R.id.previous_button)
    }

    override fun getPageControlText(): TextView {
        return findViewById<ConstraintLayout>(R.id.page_control).findViewById<TextView>(R.id.bottombar_text)
    }

    override fun getTextToSpeechImageView(): ImageView {
        return findViewById(R.id.textToSpeech)
    }

    override fun getTextToSpeechView(): TextToSpeechView {
        return findViewById(R.id.textToSpeechView)
    }

    override fun pageBrowserNotConfigured(){
        // With no page browser the pager needs no space left at the bottom, so its bottom margin
        // is set to zero. The cast requires the pager's parent to be a RelativeLayout.
        val pagerLayoutParams = findViewById<ViewPager>(R.id.viewpager).layoutParams as RelativeLayout.LayoutParams
        pagerLayoutParams.bottomMargin = 0
    }

    override fun getSeekbar(): CustomSeekBar {
        return findViewById(R.id.seekBar)
    }

    override fun getBackButtonView(): ImageView {
        return findViewById(R.id.back)
    }

    override fun getShareButtonView(): ImageView {
        return findViewById(R.id.share)
    }

    override fun getBookmarkButtonView(): ImageView {
        return findViewById(R.id.bookmark)
    }

    override fun getTextSizeButtonView(): ImageView {
        return findViewById(R.id.textsize)
    }

    override fun getTtsContainer(): ViewGroup {
        return findViewById<LinearLayout>(R.id.view_textsize)
    }

    override fun getSaveButton(): TextView {
        return findViewById(R.id.btnsave)
    }

    override fun setupLanguageTranslations() {
        //Add Language
        val lang = Language.getInstance()
        // Each label is replaced only when its translation is non-empty, so missing strings keep
        // the layout's default text.
        if(lang != null) {
            if (!TextUtils.isEmpty(lang.textSizeTitle)) {
                findViewById<TextView>(R.id.textView1).text = lang.textSizeTitle
            }

            if (!TextUtils.isEmpty(lang.textSizeDesc)) {
                findViewById<TextView>(R.id.txtdesc1).text = lang.textSizeDesc
            }


            if (!TextUtils.isEmpty(lang.save)) {
                findViewById<TextView>(R.id.btnsave).text = lang.save
            }

            if (!TextUtils.isEmpty(lang.next)) {
                // The previous button is given the "next" text and the next button the "previous"
                // text, matching the swapped directions in clickedBack and clickedForward.
                findViewById<AppCompatTextView>(R.id.previous_button).text = lang.next
            }

            if (!TextUtils.isEmpty(lang.previous)) {
                findViewById<AppCompatTextView>(R.id.next_button).text = lang.previous
            }
        }
    }

    /*
    Setup view pager for the edition
     */
    private fun setupViewPager(){
        try{
            //Adapter
            myPagerAdapter = MyPagerAdapter().apply {
                // Pages and access and metering settings are copied into the adapter once.
                // checkMetering later reads these copies, and increments startMeteringCount on the
                // adapter, not on webViewData.
                this.webViewPages = webViewData.webViewPages
                this.loginState = webViewData.webViewProperties.loginState
                this.canAccessEditionWithPurchases = webViewData.webViewProperties.canAccessEditionWithPurchases
                this.fontsData = webViewData.webViewProperties.fontsData
                this.maxMeteringPages = webViewData.webViewProperties.meteringMaxCount
                this.startMeteringCount = webViewData.webViewProperties.meteringStartCount
                this.textSizeMultipler = webViewData.webViewProperties.textSizeMultiplier
                this.meterFreeArticles = webViewData.webViewProperties.meterFreeArticles
                this.jumpToLoginOnMeteringExceded = webViewData.webViewProperties.jumpToLoginOnMeteringExceded
                this.entitlements = webViewData.webViewProperties.entitlements
                this.handlerInterface = object : UrlHandler {

                    override fun loadUrl(url: String, index: Int) {

                        if(url.startsWith("file://trinitymedia.ai")){
                            Log.w(TAG, "Strange URL detected: $url")
                            return
                        }

                        var _url = url

                        // Only HTTPS links to that one host, matched case-insensitively, get the
                        // user token. Every other URL passes through unchanged.
                        val parsedUrl = Uri.parse(_url)
                        if(parsedUrl.scheme == "https" && parsedUrl.host.equals("my.publisher.example", ignoreCase = true)){
                            // The token is a parameter of its own: "&" when the URL has a query.
                            _url = parsedUrl.buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()
                        }

                        if(_url.startsWith("app://")){
                            val action: String = _url.replace("app://", "")
                            when (action) {
                                "login" -> {
                                    // The page index is handed to the host app, and then this
                                    // reader closes.
                                    ArticleSDKLauncher.channel?.invokeMethod("showLogin", index)
                                    finish()
                                }
                                "subscribe" -> {
                                    ArticleSDKLauncher.channel?.invokeMethod("showSubscribe", index)
                                    finish()
                                }
                                "gallery" -> {
                                    // The index selects the page straight from
                                    // webViewData.webViewPages, the same list the adapter was
                                    // given.
                                    launchGallery(webViewData.webViewPages[index])
                                }
                            }
                        }else{
                            val i = Intent(applicationContext, webview::class.java)
                            // The activity is started from the application context rather than
                            // from this activity, which is why FLAG_ACTIVITY_NEW_TASK is needed.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            i.putExtra("url", _url )
                            // Cookies are cast to Serializable so they fit in an Intent extra. The
                            // cast throws if the object is not Serializable, and the outer catch
                            // does not cover this later callback.
                            i.putExtra("cookies", webViewData.webViewProperties.cookies as Serializable)
                            ContextCompat.startActivity(this@WebViewFull.applicationContext, i, null)
                        }

                    }
                }
            }

            //Setup Adapter
            findViewById<ViewPager>(R.id.viewpager).adapter = myPagerAdapter

            //Listen to page change events
            findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // Page selection alone matters here. The second argument is 0, whereas the
                    // first article is metered with 1 in setupViewPager.
                    onCurrentSelectedIndexChanged(position, 0)
                }
            })

            Utils.dpToPx(findViewById<ViewPager>(R.id.viewpager).context, 74f)

            myPagerAdapter.webViewScrollChangeListener = object: MyPagerAdapter.WebViewScrollChangeListener{
                override fun onScrollChange(
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
                ) {
                    // isAnimatingAppBars blocks further toggles until scrollListener runs a second
                    // later, so a single fling does not flicker the bars; scrolling up shows them
                    // and scrolling down hides them. A scroll that keeps the vertical position
                    // toggles nothing.
                    if (!isAnimatingAppBars && !isLockedNavbar && oldScrollY != scrollY) {
                        isAnimatingAppBars = true
                        if (oldScrollY > scrollY) {
                            showNavBar() // Top
                            mHandler.postDelayed(scrollListener, 1000)
                        } else if (oldScrollY < scrollY) {
                            hideNavBar(true, true) // Bottom
                            mHandler.postDelayed(scrollListener, 1000)
                        }
                    }
                }

                override fun onOverScroll(
                    scrollX: Int,
                    scrollY: Int,
                    clampedX: Boolean,
                    clampedY: Boolean
                ) {
                    // Reaching the top edge shows the bars even while isAnimatingAppBars or
                    // isLockedNavbar would block the scroll listener.
                    if(scrollY == 0){
                        showNavBar()
                    }
                }

            }

            // Only a start index of 0 is metered here. Passing value 1 raises the login threshold
            // in checkMetering by one: with maxMeteringPages 5, login is needed once the count
            // reaches 6.
            if (currentSelectedIndex == 0) {
                //Update metering for the first article
                checkMetering(currentSelectedIndex, 1)
            }

            //Set start index
            myPagerAdapter.startIndex = currentSelectedIndex
            findViewById<ViewPager>(R.id.viewpager).currentItem = currentSelectedIndex
            // The start page is set on the adapter and on the pager before the item actions, the
            // first article-view report and the page control are updated for it.
            updateItemActions(currentSelectedIndex)

            sendArticleViewCallForFirstArticle()

            //Update Page Control
            updatePageControl()

            // Called last, after startIndex is set, so the pager refreshes with every value in
            // place.
            myPagerAdapter.notifyDataSetChanged()

        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    private fun sendArticleViewCallForFirstArticle() {
        // The opening article's index is reported under the "index" key, since no page change
        // announces the first page.
        var args = hashMapOf<String, Any>()
        args["index"] = currentSelectedIndex

        ArticleSDKLauncher.channel?.invokeMethod("articleViewed", args)
    }

    override fun clickedBack(){
        // Moves to the next higher index, for example from page 3 to 4. ViewPager clamps indexes
        // outside the adapter's range to its first or last page.
        setViewPagerIndex(findViewById<ViewPager>(R.id.viewpager).currentItem + 1)
    }

    override fun clickedForward(){
        setViewPagerIndex(findViewById<ViewPager>(R.id.viewpager).currentItem - 1)
    }

    override fun clickPageBrowserItem(index: Int) {
        setViewPagerIndex(index)
    }

    override fun onCurrentSelectedIndexChanged(index: Int, value: Int) {
        super.onCurrentSelectedIndexChanged(index, value)
        try {
            // After reporting the index as a string, media in every held page is stopped, so audio
            // or video from the page left behind does not keep playing.
            ArticleSDKLauncher.channel?.invokeMethod("logEvent", currentSelectedIndex.toString())
            stopMedia()
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    private fun setViewPagerIndex(index: Int) {
        try {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(index, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateTextSize(textSize: Float, number: Int) {
        //Update text size in view
        try{
            // Kept on the adapter alongside the value set in setupViewPager. The loop below
            // applies it to pages already held in containers.
            myPagerAdapter.textSizeMultipler = textSize

            //Update Texts
            (0..myPagerAdapter.containers.size()).forEach {
                try {
                    myPagerAdapter.containers.get(myPagerAdapter.containers.keyAt(it)).evaluateJavascript(
                        "multiplyFontSize(${textSize})"
                    ) { }
                } catch (exception: java.lang.Exception) { }
            }

            // The host app receives the number argument, not the multiplier itself.
            ArticleSDKLauncher.channel?.invokeMethod("updateFontSize", number)

        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    private fun stopMedia() {
        try {
            (0..myPagerAdapter.containers.size()).forEach {
                try {
                    myPagerAdapter.containers.get(myPagerAdapter.containers.keyAt(it)).evaluateJavascript("stopMedia()") { }
                } catch (exception: java.lang.Exception) { }
            }
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Readers with purchase access are never metered. For logged-out readers, pages whose
     * accessLevel is "metered" count, and so do "free" pages when meterFreeArticles is set. All
     * other cases leave the count unchanged.
     */
    override fun checkMetering(index: Int, value: Int) {
        try{
            if(myPagerAdapter.canAccessEditionWithPurchases) return

            if(this::myPagerAdapter.isInitialized && myPagerAdapter.loginState == "loggedout"){

                if(myPagerAdapter.webViewPages[index].accessLevel == "metered" || (myPagerAdapter.meterFreeArticles && myPagerAdapter.webViewPages[index].accessLevel == "free")){
                    if(myPagerAdapter.jumpToLoginOnMeteringExceded){
                        // Example: with maxMeteringPages 5 and value 1, a count of 6 sends the
                        // reader to login and closes the activity without incrementing, while a
                        // count of 5 increments to 6.
                        if(myPagerAdapter.startMeteringCount >= (myPagerAdapter.maxMeteringPages+value)){
                            //Send back to app to show the login screen
                            ArticleSDKLauncher.channel?.invokeMethod("showLogin", true)
                            finish()
                            return
                        }
                    }

                    //Increment
                    myPagerAdapter.startMeteringCount++
                    ArticleSDKLauncher.channel?.invokeMethod("incrementMetering", true)
                }

            }
        }catch(e: Exception){
            e.printStackTrace()
        }

    }
}
