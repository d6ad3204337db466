/*
 * Bridges a Flutter method channel to the Google Analytics Android SDK, turning "initialise" and
 * "trackEvent" calls from Dart into tracker hits. When the engine attaches, the companion creates
 * the channel, installs a fresh instance as its handler and fetches the GoogleAnalytics object.
 * "initialise" then builds the tracker from the passed code, and each "trackEvent" builds a
 * screen-view or event hit, adds custom dimensions and metrics, and sends it. The channel, the
 * analytics object and the tracker all live in the companion, so every instance shares them. Calls
 * must come in that order: before "initialise" the tracker is null, so hits are dropped while the
 * call still answers success.
 */
package com.sollario.feedapp.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class GA360Analytics: FlutterPlugin, MethodCallHandler {

    companion object {
        /**
         * Held in the companion so invokeFlutterMethod can reach Dart without an instance; it is
         * null before attach and after detach, and then invokeFlutterMethod does nothing.
         */
        private var channel: MethodChannel? = null
        private const val CHANNEL_NAME = "GA360AnalyticsPlugin"

        /**
         * Null until an "initialise" call; each later "initialise" replaces it with a new tracker.
         */
        private var sTracker: Tracker? = null
        private var sAnalytics: GoogleAnalytics? = null

        private fun init(messenger: BinaryMessenger, context: Context) {
            channel = MethodChannel(messenger, CHANNEL_NAME)
            // The handler is a new instance rather than the one Flutter attached, which works only
            // because all state is kept in the companion.
            channel?.setMethodCallHandler(GA360Analytics())

            // Obtain the shared Analytics object with which we can configure any
            // options and obtain the default Tracker.
            this.sAnalytics = GoogleAnalytics.getInstance(context)
        }

        // invokeFlutterMethod allows us to call Flutter methods directly from Kotlin
        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>){
            channel?.invokeMethod(method, arguments)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "trackEvent" -> {

                    val trackingName = call.argument<String>("name")
                    val trackingType = call.argument<String>("type")
                    val trackingParams = call.argument<Map<String, String>>("params")
                    val trackingDimensions = call.argument<Map<Int, String>>("dimensions")
                    val trackingMetrics = call.argument<Map<Int, String>>("metrics")

                    // All five arguments must be present, though the maps may be empty. The first
                    // missing one is reported, and the method returns before any hit is built or
                    // success is sent.
                    if(trackingName == null) {
                        result.error("", "trackingName is null", "")
                        return
                    }

                    if(trackingType == null){
                        result.error("", "trackingType is null", "")
                        return
                    }

                    if(trackingParams == null){
                        result.error("", "trackingParams is null", "")
                        return
                    }

                    if(trackingDimensions == null){
                        result.error("", "trackingDimensions is null", "")
                        return
                    }

                    if(trackingMetrics == null){
                        result.error("", "trackingMetrics is null", "")
                        return
                    }

                    when {
                        // Only these three type strings produce a screen view; any other type,
                        // such as "click", becomes an event.
                        trackingType == "PageView" || trackingType == "TRACKER_TRIGGER_SCREEN" || trackingType == "screenView" -> trackPageView(trackingName,
                                trackingParams,
                                trackingMetrics,
                                trackingDimensions)
                        else -> trackEvent(trackingName, trackingParams, trackingMetrics, trackingDimensions)
                    }
                }
                "initialise" -> {
                    // Validate our passed in parameters
                    val googleAnalyticsUACode = call.argument<String>("uaCode")
                    if (googleAnalyticsUACode == null) {
                        result.error("", "uaCode is null", "")
                        return
                    }

                    // Initialise the plugin
                    initialise(uaCode = googleAnalyticsUACode)
                }
                else -> {
                    result.notImplemented()
                    // A result may only be replied to once
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after the try, so the call is also answered with success when an exception was
        // printed.
        result.success(true);
    }

    private fun initialise(uaCode: String)
    {
        // If attach has not run, sAnalytics is null and so is the tracker, which leaves later hits
        // unsent.
        sTracker = sAnalytics?.newTracker(uaCode)
    }

    private fun trackPageView(trackingName: String, trackingParams: Map<String, String>, trackingMetrics: Map<Int, String>, trackingDimensions: Map<Int, String>)
    {
        try {
            val hitBuilder = HitBuilders.ScreenViewBuilder()
            // Dimensions and metrics are set on the builder, so they apply to this hit only. The
            // screen name below is set on the tracker itself, so it stays there for later hits as
            // well.
            setDimensionsAndMetricsForNextTrackingSend(trackingMetrics, trackingDimensions, hitBuilder)

            // Screen Name
            sTracker?.setScreenName(trackingParams["screen_name"] ?: "")

            // Build and send a Screen View
            sTracker?.send(hitBuilder.build())
        } catch (e: Exception) {
            // Exceptions are only printed; onMethodCall still replies success to Dart.
            e.printStackTrace()
        }
    }

    private fun trackEvent(trackingName: String, trackingParams: Map<String, String>, trackingMetrics: Map<Int, String>, trackingDimensions: Map<Int, String>)
    {
        try {
            val hitBuilder = HitBuilders.EventBuilder()

            // Event Parameters
            hitBuilder.setCategory(trackingParams["category"] ?: "")
            // Missing category, action or label keys fall back to an empty string rather than
            // failing the call.
            hitBuilder.setAction(trackingParams["action"] ?: "")
            hitBuilder.setLabel(trackingParams["label"] ?: "")
            // Every event carries a value of 1, whatever its params say.
            hitBuilder.setValue(1)

            // The page title below is set on the tracker rather than on this builder, so it
            // remains on the tracker for later hits, like the screen name in trackPageView.
            setDimensionsAndMetricsForNextTrackingSend(trackingMetrics, trackingDimensions, hitBuilder)

            // Page Title
            sTracker?.setTitle(trackingParams["pageTitle"] ?: "")

            // Build and send an Event
            sTracker?.send(hitBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies each dimension index and value onto an event builder. Each metric index becomes a raw
     * hit parameter, so key 4 with value "12" sets "&cm4" to "12". An empty map adds nothing. An
     * exception is printed and ends the copying, but the caller still sends the hit without the
     * remaining entries.
     */
    private fun setDimensionsAndMetricsForNextTrackingSend(trackingMetrics: Map<Int, String>, trackingDimensions: Map<Int, String>, hitBuilder: HitBuilders.EventBuilder)
    {
        try {
            // Custom Dimensions for Next Tracking Send
            for (key in trackingDimensions.keys) {
                val valueByKey = trackingDimensions[key]
                hitBuilder.setCustomDimension(key, valueByKey)
            }

            // Metrics for Next Tracking Send
            for (key in trackingMetrics.keys) {
                val valueByKey = trackingMetrics[key]
                hitBuilder.set("&cm" + key, valueByKey)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does the same copying for screen-view builders. The two overloads differ only in builder
     * type, so a change to one has to be mirrored in the other.
     */
    private fun setDimensionsAndMetricsForNextTrackingSend(trackingMetrics: Map<Int, String>, trackingDimensions: Map<Int, String>, hitBuilder: HitBuilders.ScreenViewBuilder)
    {
        try {
            // Custom Dimensions for Next Tracking Send
            for (key in trackingDimensions.keys) {
                val valueByKey = trackingDimensions[key]
                hitBuilder.setCustomDimension(key, valueByKey)
            }

            // Metrics for Next Tracking Send
            for (key in trackingMetrics.keys) {
                val valueByKey = trackingMetrics[key]
                hitBuilder.set("&cm" + key, valueByKey)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Uses the application context, so the analytics object does not depend on any activity.
        init(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding)
    {
        // Clears the handler and the shared channel. sAnalytics and sTracker stay set, so after a
        // re-attach the existing tracker is used until the next "initialise".
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
