/*
 * Bridges a Flutter method channel to the Mather Analytics listener SDK and builds a page-view hit
 * from the map Dart sends. The channel is created when the engine attaches, but its handler, a
 * fresh instance, is installed only when an activity attaches, through createLauncher; the older
 * registerWith path does both at once. "initialise" builds the shared listener from the current
 * activity, and "trackPage" parses up to two article dates and sends an MPageView through that
 * listener. All state sits in the companion, so the handler instance and the plugin instance
 * Flutter attaches see the same channel, activity and listener.
 */
package com.sollario.feedapp.analytics

import android.app.Activity
import android.content.Context
import com.matheranalytics.listener.tracker.MListener
import com.matheranalytics.listener.tracker.MLogger
import com.matheranalytics.listener.tracker.events.MPageView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.text.SimpleDateFormat
import java.util.Date

class MatherAnalyticsPlugin: MethodCallHandler, FlutterPlugin, ActivityAware {

  companion object {
    /**
     * Public and shared, so invokeFlutterMethod and every instance use the latest channel. It is
     * replaced on each attach and nulled on engine detach.
     */
    var channel: MethodChannel? = null
    private const val CHANNEL_NAME = "matherAnalytics"
    private var mRegistrar: Registrar? = null
    private var ctx: Context? = null

    /**
     * Set when an activity attaches and cleared when it detaches, including around config changes.
     * "initialise" passes whatever this holds at that moment, possibly null, to the listener
     * builder.
     */
    private var mActivity: Activity? = null

    /**
     * Reading this before a successful "initialise" throws. In trackPageView that exception is
     * caught and printed, so the page is not sent while Dart still gets success.
     */
    lateinit var mListener: MListener

    /**
     * Registration path for the older embedding. Unlike onAttachedToEngine, it installs the
     * handler at once and takes its context from the registrar, but it sets no activity.
     */
    fun registerWith(registrar: Registrar) {
      channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
      this.mRegistrar = registrar
      ctx = registrar.context()
      val instance = MatherAnalyticsPlugin()
      channel?.setMethodCallHandler(instance)
    }

    private fun init(messenger: BinaryMessenger) {
      // Only creates the channel. Until an activity attaches, no handler is set, so calls from
      // Dart are not handled by this plugin.
      channel = MethodChannel(messenger, CHANNEL_NAME)
    }

    private fun createLauncher(activity: Activity, context: Context) {
      this.mActivity = activity
      this.ctx = context

      // A new handler instance on each attach or reattach replaces the previous one on the same
      // channel.
      channel?.setMethodCallHandler(MatherAnalyticsPlugin())
    }

    // invokeFlutterMethod allows us to call Flutter methods directly from Kotlin
    fun invokeFlutterMethod(method: String, arguments: Map<String, Any>){
      channel?.invokeMethod(method, arguments)
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      when (call.method) {
        "initialise" -> {

          // Read our passed in parameters
          val cookieDomain = call.argument<String>("cookieDomain")
          val customerId = call.argument<String>("customerId")
          val marketId = call.argument<String>("marketId")

          // Initialise only when every parameter is present
          if(cookieDomain != null && customerId != null && marketId != null) {
            // Debug logging and the app id "v1" are fixed here. A repeat "initialise" builds a new
            // listener that replaces the old one.
            mListener = MListener.Builder(mActivity, customerId, marketId)
                .logLevel(MLogger.LogLevel.DEBUG)
                .appId("v1")
                .enableActivityTracking(true)
                .build()
          } else {
            result.error("", "cookieDomain, customerId and marketId are needed", "")
            return
          }
        }
        "trackPage" -> {
          // The whole argument map is used as the params. An argument that is not a HashMap
          // throws, and the outer catch prints it before replying success.
          val trackingParams = call.arguments as HashMap<String, String>

          trackPageView(trackingParams)
        }
        // Accepted but not handled here
        "trackEvent" -> {}
        else -> {
          result.notImplemented()
          // A result may only be replied to once
          return
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // Sent even after a caught exception.
    result.success(true);
  }

  /**
   * Sends one page view. Every string field falls back to an empty string when its key is missing,
   * and the parsed dates decide which of four builder shapes is used.
   */
  private fun trackPageView(trackingParams: Map<String, String>) {
    // Default Tracking Params
    val articleDateFormat = trackingParams["dateFormat"] ?: "yyyy-MM-dd"
    val lastUpdatedDateFormat = trackingParams["lastUpdatedFormat"] ?: "yyyy-MM-dd"
    var articlePublishDate: Date? = null
    var articleLastUpdatedDate: Date? = null

    // Validate our published and updated dates
    try {
      // Each date is parsed only if its key exists, using the caller's pattern or "yyyy-MM-dd". A
      // failure in either parse abandons both and jumps to the fallback below.
      articlePublishDate = if (trackingParams["articlePublishTime"] != null) SimpleDateFormat(articleDateFormat).parse(trackingParams["articlePublishTime"]) else null
      articleLastUpdatedDate = if (trackingParams["articleUpdateTime"] != null) SimpleDateFormat(lastUpdatedDateFormat).parse(trackingParams["articleUpdateTime"]) else null
    } catch (exception: Exception) {
      try {
        // The fallback retries both keys with a day/month/year pattern, so a value in that form,
        // which fails the default pattern at its first separator, is read here. If a parse fails
        // again, each date keeps whatever it held before that failure, which may be null.
        articlePublishDate = if (trackingParams["articlePublishTime"] != null) SimpleDateFormat("dd/MM/yyyy").parse(trackingParams["articlePublishTime"]) else null
        articleLastUpdatedDate = if (trackingParams["articleUpdateTime"] != null) SimpleDateFormat("dd/MM/yyyy").parse(trackingParams["articleUpdateTime"]) else null
      } catch (ex: Exception){
        System.out.print(ex.stackTrace)
      }
    }

    try {
      var mPageView: MPageView

      // Validate and ignore updated/published time as neccessary
      if(articlePublishDate != null && articleLastUpdatedDate != null){
        mPageView = MPageView.Builder()
                .email(trackingParams["email"] ?: "")
                .userId(trackingParams["userId"] ?: "")
                .section(trackingParams["section"] ?: "")
                .pageType(trackingParams["pageType"] ?: "")
                .pageNumber(trackingParams["pageNumber"] ?: "")
                .pageTitle(trackingParams["documentTitle"] ?: "")
                .author(trackingParams["author"] ?: "")
                .articleId(trackingParams["articleId"] ?: "")
                .pageUrl(trackingParams["pageUrl"] ?: "")
                .articlePublishTime(articlePublishDate)
                .articleUpdateTime(articleLastUpdatedDate)
                .build()
      } else if(articlePublishDate != null){
        mPageView = MPageView.Builder()
                .email(trackingParams["email"] ?: "")
                .userId(trackingParams["userId"] ?: "")
                .section(trackingParams["section"] ?: "")
                .pageType(trackingParams["pageType"] ?: "")
                .pageNumber(trackingParams["pageNumber"] ?: "")
                .pageTitle(trackingParams["documentTitle"] ?: "")
                .author(trackingParams["author"] ?: "")
                .articleId(trackingParams["articleId"] ?: "")
                .pageUrl(trackingParams["pageUrl"] ?: "")
                .articlePublishTime(articlePublishDate)
                .build()
      } else if(articleLastUpdatedDate != null){
        mPageView = MPageView.Builder()
                .email(trackingParams["email"] ?: "")
                .userId(trackingParams["userId"] ?: "")
                .section(trackingParams["section"] ?: "")
                .pageType(trackingParams["pageType"] ?: "")
                .pageNumber(trackingParams["pageNumber"] ?: "")
                .pageTitle(trackingParams["documentTitle"] ?: "")
                .author(trackingParams["author"] ?: "")
                .articleId(trackingParams["articleId"] ?: "")
                .pageUrl(trackingParams["pageUrl"] ?: "")
                .articleUpdateTime(articleLastUpdatedDate)
                .build()
      } else {
        // With no usable date, this is a plain page view that carries only the string fields.
        mPageView = MPageView.Builder()
                .email(trackingParams["email"] ?: "")
                .userId(trackingParams["userId"] ?: "")
                .section(trackingParams["section"] ?: "")
                .pageType(trackingParams["pageType"] ?: "")
                .pageNumber(trackingParams["pageNumber"] ?: "")
                .pageTitle(trackingParams["documentTitle"] ?: "")
                .author(trackingParams["author"] ?: "")
                .articleId(trackingParams["articleId"] ?: "")
                .pageUrl(trackingParams["pageUrl"] ?: "")
                .build()
      }

      // Send Mather Analytics Page Hit
      mListener.track(mPageView)
    } catch (e: Exception) {
      // Failures in building or tracking are only printed, and onMethodCall still replies success.
      e.printStackTrace()
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    init(flutterPluginBinding.getBinaryMessenger())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the channel is dropped; the listener and activity stay in place, so a later attach must
    // create the channel again.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onDetachedFromActivity()
  {
    // Context is cleared along with the activity because createLauncher sets both from the same
    // activity.
    mActivity = null
    ctx = null
  }

  /**
   * After a config change, the new activity is stored and a new handler is installed. The listener
   * is not rebuilt here, so it was built with whatever activity was current at the last
   * "initialise".
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Initialise the plugin
    createLauncher(binding.activity, binding.activity)
  }

  /**
   * This is the normal path that installs the handler, so "initialise" must come after it for the
   * listener to get a non-null activity.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Initialise the plugin
    createLauncher(binding.activity, binding.activity)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    mActivity = null
    ctx = null
  }
}
