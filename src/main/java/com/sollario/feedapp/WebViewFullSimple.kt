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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.language.Language

class WebViewFullSimple : WebViewBaseActivity() {
    companion object {
        /**
         * Log tag for the warning written in loadUrl, taken from the class's simple name.
         */
        private val TAG: String = WebViewFullSimple::class.java.simpleName
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        //Always show bottom toolbar.
        alwaysShowBottomToolbar = true
        // The flag is set before the base's onCreate runs, so any use of it there already sees
        // true.
        super.onCreate(savedInstanceState)
        try {
            setupWebView()
            // Shows the starting page with addToBg 1, as clickPageBrowserItem does; back and
            // forward pass 0.
            onCurrentSelectedIndexChanged(
                webViewData.webViewProperties.startIndex,
                1
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    override fun getLayoutId(): Int {
        return R.layout.activity_web_view_full_simple
    }

    /**
     * Each getter below looks its view up by id on every call and does not cache it, so the base
     * activity always gets the widgets of activity_web_view_full_simple.
     */
    override fun getTargetToolbar(): Toolbar {
        return findViewById(R.id.toolbar2)
    }

    override fun getTargetToolbarShadow(): ImageView {
        return findViewById(R.id.toolbar_shadow)
    }

    override fun getPageControl(): View {
       return findViewById(R.id.page_control)
    }

    override fun getPageControlNext(): TextView {
        // The lookup runs inside page_control, so only the button within that container is found.
        return findViewById<View>(R.id.page_control).findViewById(R.id.next_button)
    }

    override fun getPageControlPrevious(): TextView {
       return findViewById<View>(R.id.page_control).findViewById(R.id.previous_button)
    }

    override fun getPageControlText(): TextView {
       return findViewById<View>(R.id.page_control).findViewById(R.id.bottombar_text)
    }

    override fun getTextToSpeechImageView(): ImageView {
        return findViewById(R.id.textToSpeech1)
    }

    override fun getTextToSpeechView(): TextToSpeechView {
        return findViewById<TextToSpeechView>(R.id.textToSpeechView1)
    }

    override fun getSeekbar(): CustomSeekBar {
        return findViewById(R.id.seekBar)
    }

    override fun getBackButtonView(): ImageView {
        return findViewById(R.id.back)
    }

    override fun getBookmarkButtonView(): ImageView {
        return findViewById(R.id.bookmark)
    }

    override fun getShareButtonView(): ImageView {
        return findViewById(R.id.share)
    }

    override fun getTextSizeButtonView(): ImageView {
        return findViewById(R.id.textsize)
    }

    override fun getTtsContainer(): ViewGroup {
        return findViewById(R.id.view_textsize)

    }

    override fun getSaveButton(): TextView {
       return findViewById(R.id.btnsave)
    }
    /**
     * A label is replaced only when Language holds a non-empty string for it; otherwise the
     * layout's own text stays. A null Language instance leaves every label unchanged.
     */
    override fun setupLanguageTranslations() {
        try {
            val lang = Language.getInstance()
            if (lang != null) {
                if (!TextUtils.isEmpty(lang.textSizeTitle)) {
                    val txt = findViewById<TextView>(R.id.textView2)
                    txt.text = lang.textSizeTitle
                }
                if (!TextUtils.isEmpty(lang.textSizeDesc)) {
                    val txtDesc = findViewById<TextView>(R.id.txtdesc2)
                    txtDesc.text = lang.textSizeDesc
                }
                if (!TextUtils.isEmpty(lang.save)) {
                    val btn = findViewById<TextView>(R.id.btnsave)
                    btn.text = lang.save
                }
                if (!TextUtils.isEmpty(lang.next)) {
                    findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.previous_button).text =
                        lang.next
                }
                if (!TextUtils.isEmpty(lang.previous)) {
                    findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.next_button).text =
                        lang.previous
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setupToolbar(){
        // The base runs first, then these labels are set again, so the translated text stays after
        // the base's toolbar setup. Unlike setupLanguageTranslations, the paging buttons are
        // looked up in the whole activity, which returns the first view with that id.
        super.setupToolbar()
        try {
            val lang = Language.getInstance()
            if (lang != null) {
                if (!TextUtils.isEmpty(lang.textSizeDesc)) {
                    val txtDesc = findViewById<TextView>(R.id.txtdesc2)
                    txtDesc.text = lang.textSizeDesc
                }
                if (!TextUtils.isEmpty(lang.save)) {
                    val btn = findViewById<TextView>(R.id.btnsave)
                    btn.text = lang.save
                }
                if (!TextUtils.isEmpty(lang.next)) {
                    findViewById<AppCompatTextView>(R.id.previous_button).text =
                        lang.next
                }
                if (!TextUtils.isEmpty(lang.previous)) {
                    findViewById<AppCompatTextView>(R.id.next_button).text =
                        lang.previous
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupWebView() {
        try {
            val webView = findViewById<WebContentView>(R.id.webView)
            webView.initialise(
                webViewData.webViewProperties,
            object : UrlHandler{
                override fun loadUrl(
                    url: String,
                    pageIndex: Int
                ) {
                    try {
                        var urlStr = url
                        // Urls with this file prefix are logged and dropped, so nothing opens for
                        // them.
                        if (urlStr.startsWith("file://trinitymedia.ai")) {
                            Log.w(TAG, "Suspicious url: $urlStr")
                            return
                        }
                        val parsedUri = Uri.parse(urlStr)
                        // Only https urls on this one host get the user's token, with scheme and
                        // host compared without case. Other schemes or hosts pass on unchanged.
                        if ("https".equals(parsedUri.scheme, ignoreCase = true)
                            && "my.publisher.example".equals(parsedUri.host, ignoreCase = true)
                        ) {
                            // The token is a parameter of its own: "&" when the url has a query,
                            // and before any fragment.
                            urlStr = parsedUri.buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()
                        }
                        if (urlStr.startsWith("app://")) {
                            val cmd = urlStr.replace("app://", "")
                            if (cmd == "login") {
                                // Sends the page index to the channel and closes this activity. If
                                // channel is null the call is skipped, but finish still runs.
                                ArticleSDKLauncher.channel?.invokeMethod("showLogin", pageIndex)
                                finish()
                            } else if (cmd == "subscribe") {
                                ArticleSDKLauncher.channel?.invokeMethod("showSubscribe", pageIndex)
                                finish()
                            } else if (cmd == "gallery") {
                                // If the index is out of range, the outer catch logs the error and
                                // no gallery opens.
                                launchGallery(
                                    webViewData.webViewPages[pageIndex]
                                )
                            }
                        } else {
                            // Any other url, including an https one with the token added, opens in
                            // the webview activity along with the cookies. Starting an activity
                            // from applicationContext, which is not an Activity, needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            ContextCompat.startActivity(
                                applicationContext,
                                Intent(applicationContext, webview::class.java)
                                    .apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        putExtra("url", urlStr)
                                        putExtra(
                                            "cookies",
                                            webViewData.webViewProperties.cookies
                                        )
                                    },
                                null
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun clickedBack() {
        // No bounds check happens here. Stepping before 0 or past the last page makes the page
        // lookup in onCurrentSelectedIndexChanged throw, and that exception is caught after the
        // base has already received the index.
        onCurrentSelectedIndexChanged(currentSelectedIndex - 1, 0)
    }

    override fun clickedForward() {
        onCurrentSelectedIndexChanged(currentSelectedIndex + 1, 0)
    }

    override fun setupTextSizeDialog() {
        // The base sets the slider up: each change reaches updateTextSize.
        super.setupTextSizeDialog()
        try {
            var btnDone = findViewById<TextView>(R.id.btnsave)
            // The save button only toggles the text-size panel; the slider applies the size.
            btnDone.setOnClickListener {
                // The panel is looked up at click time; view_textsize is the same view that
                // getTtsContainer returns.
                val panel = findViewById<LinearLayout>(R.id.view_textsize)
                toggleTextSizePanel(panel)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only textSize reaches the web view; prop is passed to the channel as updateFontSize.
     */
    override fun updateTextSize(textSize: Float, prop: Int) {
        try {
            val webView = findViewById<WebContentView>(R.id.webView)
            webView.setTextSize(textSize)
            ArticleSDKLauncher.channel?.invokeMethod("updateFontSize", prop)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCurrentSelectedIndexChanged(index: Int, addToBg: Int) {
        // The base receives the index first, and only then does the web view load the page at that
        // index.
        super.onCurrentSelectedIndexChanged(index, addToBg)
        try {
            val webView = findViewById<WebContentView>(R.id.webView)
            webView.update(
                index,
                webViewData.webViewPages[index]
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun clickPageBrowserItem(index: Int) {
        onCurrentSelectedIndexChanged(index, 1)
    }

    /**
     * Left empty, so nothing happens in this activity.
     */
    override fun pageBrowserNotConfigured() {
    }
    override fun checkMetering(index: Int, increment: Int) {
        try {
            // When purchases unlock the edition, metering is skipped entirely.
            if (webViewData.webViewProperties.canAccessEditionWithPurchases) {
                return
            }
            // Metering applies only while loginState is exactly "loggedout".
            if (webViewData.webViewProperties.loginState == "loggedout") {
                // && binds tighter than ||, so the page counts if it is metered, or if it is free
                // and meterFreeArticles is set.
                if (webViewData.webViewPages[index].accessLevel == "metered" || webViewData.webViewProperties.meterFreeArticles && webViewData.webViewPages[index].accessLevel == "free") {
                    // Example: with maxMeteringPages 3 and increment 0, a count of 3 sends the
                    // user to login and closes this activity, while a count of 2 becomes 3 and is
                    // reported. If jumpToLoginOnMeteringExceded is false, the count only keeps
                    // growing.
                    if (webViewData.webViewProperties.jumpToLoginOnMeteringExceded
                        && findViewById<WebContentView>(R.id.webView).startMeteringCount >= findViewById<WebContentView>(
                            R.id.webView
                        ).maxMeteringPages + increment
                    ) {
                        ArticleSDKLauncher.channel?.invokeMethod("showLogin", true)
                        finish()
                    } else {
                        // Each page that counts raises startMeteringCount on the web view by one.
                        // The channel is then told to record it.
                        findViewById<WebContentView>(R.id.webView).startMeteringCount =
                            findViewById<WebContentView>(R.id.webView).startMeteringCount + 1
                        ArticleSDKLauncher.channel?.invokeMethod(
                            "incrementMetering",
                            true
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
