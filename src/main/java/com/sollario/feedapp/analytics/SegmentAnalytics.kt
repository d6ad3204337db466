/*
 * Bridges a Flutter method channel to the Segment Analytics Android library, turning Dart calls
 * named "initialise", "identify", "track" and "screen" into analytics calls. The plugin is set up
 * in two steps: onAttachedToEngine creates the channel with no handler, and only attaching an
 * activity stores the Application and installs this object as the handler. "initialise" builds the
 * singleton Analytics instance, and the other branches reach it through Analytics.with(context).
 * Each recognised method replies success(true) once its branch finishes without throwing, and
 * unknown names reply notImplemented.
 */
package com.sollario.feedapp.analytics

import android.app.Activity
import android.app.Application
import com.segment.analytics.Analytics
import com.segment.analytics.Options
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SegmentAnalytics : FlutterPlugin, MethodCallHandler,ActivityAware {

    companion object {
        private const val CHANNEL_NAME = "segmentChannel"
    }
    /**
     * Application taken from the attached activity; it stays null until onAttachedToActivity runs,
     * and while it is null "initialise" builds nothing.
     */
    private var context: Application? = null
    /**
     * Created on engine attach and set to null on onDetachedFromActivity; every use goes through
     * ?. so calls made while it is null do nothing.
     */
    private var channel: MethodChannel? = null
    /**
     * Assigned by setupMethodChannel on each attach and reattach.
     */
    private lateinit var activity: Activity
    /**
     * Creates the channel only; no calls are handled until setupMethodChannel installs the
     * handler.
     */
    private fun init(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME)

    }

    /**
     * Shared by first attach and reattach after a config change; if channel is null at that point,
     * the fields are still stored but no handler is installed.
     */
    private fun setupMethodChannel(activity: Activity, application: Application){
        this.activity = activity
        this.context = application
        channel?.setMethodCallHandler(this)
    }

    /**
     * Native-to-Dart call sent with no result callback, so any reply from Dart is dropped.
     */
    fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
        channel?.invokeMethod(method, arguments)
    }


    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {

            "initialise" -> {
                val writeKey: String? = call.argument<String>("writeKey")

                System.out.print(writeKey)
                val applicationContext = context?.applicationContext
                // Both values are required: a missing "writeKey" or a missing Application leaves
                // analytics null.
                val analytics = if (writeKey != null && applicationContext != null) {

                    Analytics.Builder(applicationContext, writeKey)
                        .trackApplicationLifecycleEvents() // Enable this to record certain application events automatically!
                        .trackDeepLinks()
                        .build()
                } else {
                    null
                }
                Analytics.setSingletonInstance(analytics)
            }
            "identify" -> {
                // May be null; it is passed to identify unchecked.
                val userId: String? = call.argument<String>("userId")
                // The "traits" argument fills the traits, and the "options" argument below becomes
                // the integration options.
                var traits = Traits()
                // A "traits" value that is not a HashMap is caught below, leaving traits empty
                // while identify still runs.
                if (call.argument<Any>("traits")!= null){
                    try{
                        traits.putAll(call.argument<Any>("traits") as HashMap<String, Any>)
                    }
                    catch (ex:Exception){
                        ex.printStackTrace()
                    }
                }
                // Empty by default, so with no "options" argument the "All" entry carries an empty
                // map.
                var options = HashMap<String,Any>()
                if (call.argument<Any>("options")!= null){
                    // This cast is outside any try, so an "options" value that is not a HashMap
                    // throws out of the handler.
                    options = call.argument<Any>("options") as HashMap<String, Any>
                }
                System.out.print("Inside identity, user ID is" + userId)
                try{
                    // Exceptions from identify are printed and swallowed, so Dart still gets
                    // success(true).
                    Analytics.with(context).identify(userId,traits, Options().setIntegrationOptions("All", options))
                }
                catch (ex:Exception){
                    ex.printStackTrace()
                }

            }
            "track" -> {
                val eventName: String? = call.argument<String>("eventName")
                // Same pattern as traits: a "properties" value of the wrong type is caught and the
                // event is sent with empty properties.
                val properties: Properties = Properties()
                if (call.argument<Any>("properties")!= null){
                    try{
                        properties.putAll(call.argument<Any>("properties") as HashMap<String, Any>)
                    }
                    catch (ex:Exception){
                        ex.printStackTrace()
                    }

                }
                var options:HashMap<String, Any> = HashMap()
                if (call.argument<Any>("options") != null){
                    // Integration options, keyed under "All" as for identify.
                    options = call.argument<Any>("options") as HashMap<String, Any>
                }
                System.out.print("Eventname:" + eventName)
                // With no "eventName" nothing is tracked, yet the reply below is still
                // success(true).
                if (eventName != null) {
                    Analytics.with(context).track(eventName,properties, Options().setIntegrationOptions("All", options))
                }
            }
            "screen" -> {
                // May be null; unlike eventName it is passed to screen without a check.
                val screenName: String? = call.argument<String>("screenName")
                var properties: Properties = Properties()
                if (call.argument<Any>("properties")!= null){
                    try{
                        properties.putAll(call.argument<Any>("properties") as HashMap<String, Any>)
                    }
                    catch (ex:Exception){
                        ex.printStackTrace()
                    }

                }
                var options:HashMap<String, Any> = HashMap()
                if (call.argument<Any>("options") != null){
                    options = call.argument<Any>("options") as HashMap<String, Any>
                }

                System.out.print(screenName)
                // The category is always null; the options are integration options under "All".
                Analytics.with(context).screen(null,screenName,properties, Options().setIntegrationOptions("All", options))
            }
            else -> {
                result.notImplemented()
                // A result may only be replied to once
                return
            }
        }
        // Reached only by the three recognised branches plus "initialise"; a throw in any branch
        // skips this reply.
        result.success(true);
    }

    /**
     * Only the messenger is available here; the handler waits for an activity.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        init(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    /**
     * The Application comes from the activity, so context stays unset until an activity attaches.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        setupMethodChannel(binding.activity, binding.activity.application)
    }

    /**
     * The handler is removed on a config change and set again on reattach; the channel stays.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        channel?.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        setupMethodChannel(binding.activity, binding.activity.application)
    }

    /**
     * Because channel becomes null, a later onAttachedToActivity installs no handler unless
     * onAttachedToEngine first creates the channel again.
     */
    override fun onDetachedFromActivity() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

}
