package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import java.util.HashMap
import org.json.JSONObject

class PageViewControllerView internal constructor(context: Context, messenger: BinaryMessenger, id: Int, args: Any?): PlatformView,
    MethodCallHandler{
    private val viewpager: ViewPager = ViewPager(context)
    var webViewPages: ArrayList<WebViewPage> = ArrayList()

    private val myPagerAdapter = MyPagerAdapter()
    /**
     * Empty until the arguments are parsed; it is appended only to links on the one https host
     * checked in loadUrl.
     */
    var userToken: String =""
    /**
     * If args is a map but webViewData is missing or not a String, reading this at the userToken
     * line throws. The init catch then swallows that, leaving the pager without an adapter.
     */
    lateinit var  webViewData: WebViewData
    /**
     * Mirrors the selected page, because prev and next compute their targets from it.
     * onPageSelected updates it.
     */
    var index: Int = 0

    override fun getView(): View = viewpager
    override fun dispose() {
    }

    init {
        try {
            // The handler is installed before the adapter is attached, so pages built afterwards
            // already have it.
            myPagerAdapter.setHandlerInterface(object : UrlHandler {
                override fun loadUrl(url: String,index: Int) {
                    var tempurl = url
                    // The token goes only to https links on the newsdesk host itself, as a
                    // parameter of its own ("&" when the link has a query already).
                    val parsedUrl = Uri.parse(url)
                    if(parsedUrl.scheme == "https" && parsedUrl.host.equals("my.newsdesk.example", ignoreCase = true)){
                        tempurl = parsedUrl.buildUpon().appendQueryParameter("token", userToken).build().toString()
                    }

                    // app:// links are handed over to the Flutter side
                    if(tempurl.startsWith("app://")){
                        tempurl =  tempurl.replace("app://","")

                        when(tempurl){
                            "gallery"->{
                                PageViewControllerPlugin.channel?.invokeMethod("galleryRequested",index)
                            }
                            "login"->{
                                PageViewControllerPlugin.channel?.invokeMethod("showLogin",index)
                            }
                            "subscribe"->{
                                PageViewControllerPlugin.channel?.invokeMethod("showSubscribe",index)
                            }
                        }
                    }
                    else{

                        // Every other URL opens the webview activity. FLAG_ACTIVITY_NEW_TASK lets
                        // the start work from a context that may not be an activity.
                        val i = Intent(context, webview::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.putExtra("url",tempurl)
                        ContextCompat.startActivity(context, i, null)
                    }
                }
            })

            Log.d("myTag",viewpager.currentItem.toString())

            if (args is Map<*, *>) {
                var webViewDataStr = args["webViewData"]
                if (webViewDataStr is String) {
                    val json = JSONObject(webViewDataStr)
                    val gson = Gson()
                    // The JSONObject round trip rejects text that is not a JSON object before Gson
                    // maps it onto WebViewData.
                    webViewData = gson.fromJson(json.toString(), WebViewData::class.java)
                }

                   userToken = webViewData.webViewProperties.userToken
                myPagerAdapter.setFontsData(webViewData.webViewProperties.fontsData)
                myPagerAdapter.setTextSizeMultipler(webViewData.webViewProperties.textSizeMultiplier)
                myPagerAdapter.setStartMeteringCount(webViewData.webViewProperties.meteringStartCount)
                myPagerAdapter.setMaxMeteringPages(webViewData.webViewProperties.meteringMaxCount)
                myPagerAdapter.setLoginState(webViewData.webViewProperties.loginState)
                myPagerAdapter.setWebViewPages(webViewData.webViewPages)
                // The adapter is attached only after every setter has run, so the first pages are
                // built with the full configuration.
                viewpager.adapter = myPagerAdapter
                // Keeps one page on each side of the current one alive.
                viewpager.offscreenPageLimit = 1
                var readIndex = args["index"]
                // The start index is honoured only when sent as a String. A numeric value leaves
                // it at 0, and non-numeric text throws into the init catch.
                if (readIndex is String) {
                    index = readIndex.toInt()
                    myPagerAdapter.setStartIndex(index)
                    // This is set before the listener below is added, so onPageSelected does not
                    // fire for the start page. That is why checkMetering is called directly for
                    // it.
                    viewpager.currentItem = index

                    myPagerAdapter.notifyDataSetChanged()
                    checkMetering(readIndex.toInt())
                }
            }

            viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
                // Metering is checked and Flutter is told the new page before index is updated;
                // prev and next read index afterwards.
                override fun onPageSelected(item: Int) {
                    var args = HashMap<String,Any>()
                    args["index"] = item
                    checkMetering(item)
                    PageViewControllerPlugin.channel?.invokeMethod("pageIndex",args)
                    index = item
                }
            })

            // Stored in the companion object, so a newly built view takes over this channel name.
            channel = MethodChannel(messenger, "PageViewController")
            channel.setMethodCallHandler(this)
        }
        catch( e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Counts only pages whose accessLevel is "metered" while the login state is "loggedout". The
     * adapter's count is raised locally and Flutter is sent incrementMetering. An out-of-range
     * index throws, and the exception is printed and ignored.
     */
    fun checkMetering(index: Int){
        try {
            if(myPagerAdapter.getLoginState() == "loggedout" && myPagerAdapter.getWebViewPages()[index].accessLevel == "metered"){
                myPagerAdapter.setStartMeteringCount(myPagerAdapter.getStartMeteringCount()+1)
                PageViewControllerPlugin.channel?.invokeMethod("incrementMetering",true)
            }
        }
        catch(e: Exception){
            e.printStackTrace()
        }
    }


    companion object {
        lateinit var  channel: MethodChannel
    }

    /**
     * Navigation commands only set currentItem. The listener then updates index and metering.
     * "prev" on the first page and "next" on the last page change nothing but still answer
     * success.
     */
    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        try{
            when (methodCall.method) {
                "loadUrl" -> loadUrl(methodCall, result)
                "updateTextSize" -> { updateTextSize(methodCall); result.success(null) }
                "first"->{viewpager.currentItem = 0; result.success(null)}
                "prev"->{ if(index > 0){viewpager.currentItem = index-1}; result.success(null)}
                "next"->{ if(index < myPagerAdapter.getWebViewPages().size-1){viewpager.currentItem = index +1}; result.success(null)}
                "last"->{viewpager.currentItem = myPagerAdapter.getWebViewPages().size-1; result.success(null)}
                else -> result.notImplemented()
            }
        }
        catch(e: Exception){
            e.printStackTrace()
            result.error("PageViewController", e.message, null)
        }
    }

    /**
     * The argument must be a String, or the cast throws and the caller gets an error reply. The
     * value is not otherwise used.
     */
    private fun loadUrl(methodCall: MethodCall, result: Result) {
        val url = methodCall.arguments as String
        result.success(null)
    }
    private fun updateTextSize(methodCall: MethodCall) {
        try {
            // Reading the argument as Any and then calling toString accepts both 1.2 and "1.2". A
            // value that cannot become a Float is printed, and the caller still receives success.
            val textSize = methodCall.argument<Any>("textSize").toString()
            myPagerAdapter.setTextSizeMultipler(textSize.toFloat())
            // Walks every container by key position and runs multiplyFontSize(1.2) in each page's
            // WebView. The script result is ignored.
            for (i in 0 until myPagerAdapter.getContainers().size()) {
                val webView =
                    myPagerAdapter.getContainers()
                        .get(myPagerAdapter.getContainers().keyAt(i))
                webView.evaluateJavascript(
                    "multiplyFontSize($textSize)",
                    ValueCallback<String> { }
                )
            }
        }
        catch(e: Exception){
            e.printStackTrace()
        }
    }
}
