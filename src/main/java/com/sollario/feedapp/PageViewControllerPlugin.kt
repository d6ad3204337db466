/*
 * Exposes a Flutter method channel named "WebChannel" that answers "loadweb" by opening the
 * webview activity with a url and optional cookies, and registers a platform view factory under
 * the same name. Engine attachment and the legacy registerWith both route into init, so either
 * path sets things up the same way. The channel and the current activity live in the companion
 * object, so page views can send events to Flutter through PageViewControllerPlugin.channel. The
 * ActivityAware callbacks keep currentActivity in step with the host activity; it is null between
 * detach and reattach.
 */
package com.sollario.feedapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.sollario.feedapp.models.Cookies
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry
import org.json.JSONObject

class PageViewControllerPlugin : FlutterPlugin,ActivityAware {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        val platformViewRegistry = binding.platformViewRegistry
        val context = binding.applicationContext
        val messenger = binding.binaryMessenger

        init(platformViewRegistry,context,messenger)
    }

    /**
     * After this, the channel?.invokeMethod calls in PageViewControllerView become no-ops until
     * init runs again.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    companion object{
        /**
         * Set and cleared only by the ActivityAware callbacks below; only the PWA branch of
         * loadweb reads it.
         */
        var currentActivity: Activity? = null
        /**
         * Each init call replaces this shared channel, so the most recently attached engine
         * receives events from page views.
         */
        var channel: MethodChannel? = null
        fun registerWith(registrar: PluginRegistry.Registrar, context: Context) {
            val platformViewRegistry = registrar.platformViewRegistry()
            val messenger = registrar.messenger()

            init(platformViewRegistry,context,messenger)
        }
        private fun init(platformViewRegistry: PlatformViewRegistry, context: Context, messenger: BinaryMessenger) {

            channel = MethodChannel(messenger, "WebChannel")
            channel?.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    try {
                        when (call.method) {
                            "loadweb" -> {
                                // A missing url stays null and is passed on unchanged as the
                                // intent extra.
                                val url = call.argument<String>("url")
                                val isPWA = call.argument<Boolean>("isPWA")
                                val cookiesData = call.argument<String>("cookies")
                                var cookiesObject: Cookies? = null
                                if (cookiesData != null) {
                                    // JSONObject throws on text that is not a JSON object; the
                                    // catch below turns that into an error reply. Otherwise the
                                    // text is re-serialised and mapped onto Cookies by Gson.
                                    val json = JSONObject(cookiesData)
                                    val gson = Gson()
                                    cookiesObject = gson.fromJson(json.toString(), Cookies::class.java)
                                }
                                // A missing isPWA argument throws here; the catch below
                                // answers Flutter with an error.
                                if (isPWA!!) {
                                    // The PWA branch starts from the current activity and then
                                    // finishes it. When no activity is attached, nothing starts,
                                    // yet the call still answers success(true).
                                    val i = Intent(context, webview::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    i.putExtra("url", url)
                                    // A null cookies value is stored as a null extra.
                                    i.putExtra("cookies", cookiesObject)
                                    currentActivity?.startActivity(i, null)
                                    currentActivity?.finish()
                                } else {
                                    // The non-PWA branch starts from the application context,
                                    // which needs FLAG_ACTIVITY_NEW_TASK. The assignment to flags
                                    // below leaves that same single flag set.
                                    val i = Intent(context, webview::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    i.putExtra("url", url)
                                    i.putExtra("cookies", cookiesObject)
                                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    ContextCompat.startActivity(context, i, null)
                                }
                                // Success means the start request was issued, not that the page
                                // has loaded.
                                result.success(true)
                            }
                            else -> result.notImplemented()
                        }
                    }
                    catch (e:Exception){
                        e.printStackTrace()
                        // The error code is the channel name and the message comes from the
                        // exception, which can be null.
                        result.error("WebChannel", e.message, null)
                    }
                }
            })
            // Views that Flutter requests under "WebChannel" are built by
            // PageViewControllerFactory, which shares this messenger.
            platformViewRegistry.registerViewFactory("WebChannel",PageViewControllerFactory(messenger))
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
    }

    /**
     * currentActivity is cleared during a configuration change and restored on reattach, so a
     * loadweb in between does not start anything through the PWA branch.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
    }

    override fun onDetachedFromActivity() {
        currentActivity = null
    }
}
