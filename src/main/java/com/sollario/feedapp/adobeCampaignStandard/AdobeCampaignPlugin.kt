/*
 * Bridges a Flutter method channel named "AdobeCampaign" to the Adobe Mobile SDK on Android.
 * Attaching to the engine creates the channel. Attaching to an activity stores the activity,
 * context and application and installs a plugin instance as the call handler, so calls are only
 * handled once an activity is attached. onMethodCall dispatches on the method name: "init"
 * registers SDK extensions and, on Google devices, fetches a Firebase push token; the other
 * methods track events, return and clear a stored deep link, append visitor info to a URL, and
 * send PII along with the stored token. All state lives in companion fields shared by every
 * instance.
 */
package com.sollario.feedapp.adobeCampaignStandard

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.adobe.marketing.mobile.AdobeCallbackWithError
import com.adobe.marketing.mobile.AdobeError
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Campaign
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.UserProfile
import com.google.firebase.messaging.FirebaseMessaging
import com.sollario.utilities.DeviceUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class AdobeCampaignPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        init(binding.binaryMessenger)
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Once the channel is null, invokeFlutterMethod does nothing, because it calls the channel
        // through a safe call.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        createLauncher(binding.activity, binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The call handler stays installed while the activity is detached, so any "init" that
        // arrives before reattachment reads a null application.
        mActivity = null
        ctx = null
        application = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching installs a new plugin instance as the handler, replacing the previous one.
        createLauncher(binding.activity, binding.activity)
    }

    override fun onDetachedFromActivity() {
        mActivity = null
        ctx = null
        application = null
    }


    companion object {

        val CHANNEL_NAME = "AdobeCampaign"
        /**
         * Public and mutable so that code outside the plugin can send calls to Dart through
         * invokeFlutterMethod.
         */
        var channel: MethodChannel? = null

        private var mRegistrar: PluginRegistry.Registrar? = null
        private var mActivity: Activity? = null
        private var ctx: Context? = null
        private var application: Application? = null
        /**
         * Adobe callbacks may arrive off the main thread; replies are posted through this handler
         * so the Flutter result is answered on the platform thread.
         */
        internal var mHandler = Handler(Looper.getMainLooper())

        /**
         * Returned and then reset to empty by "fetchDeepLinkUrl", so an empty string means there
         * is no pending link.
         */
        var deepLinkUrl: String = ""
        /**
         * Empty until "init" obtains a Firebase token; "collectPii" sends whatever value it holds
         * at that moment.
         */
        var firebaseToken: String = ""

        val data: HashMap<String, String> = HashMap()

        /**
         * Sends nothing while no channel exists, that is before engine attachment or after
         * detachment.
         */
        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>){
            channel?.invokeMethod(method, arguments)
        }

        private fun init(messenger: BinaryMessenger) {
            channel = MethodChannel(messenger, CHANNEL_NAME)
        }

        private fun createLauncher(
                activity: Activity,
                context: Context
        ) {
            mActivity = activity
            ctx = context
            // Every instance reads the same companion fields, so a fresh instance per attachment
            // behaves the same as the previous one.
            channel?.setMethodCallHandler(AdobeCampaignPlugin())
            application = activity.application
        }
    }

    /**
     * Method names not listed below get no reply, and neither does any branch whose exception
     * reaches the outer catch.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "init" -> {
                    // May be null if Dart omits the key; it is only used later, inside the start
                    // callback.
                    val adobeAppId = call.argument<String>("adobeAppID")
                    MobileCore.setApplication(application)
                    MobileCore.setLogLevel(LoggingMode.DEBUG)

                    // If InvalidInitException is thrown, result.error is the reply and the token
                    // step is skipped.
                    try {
                        // Register all extensions
                        Analytics.registerExtension()
                        Campaign.registerExtension()
                        Identity.registerExtension()
                        Lifecycle.registerExtension()
                        Signal.registerExtension()
                        UserProfile.registerExtension()
                        // Privacy is opted in before start; configureWithAppID runs in start's
                        // completion callback, so it follows extension registration.
                        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
                        // Initialise the SDK workflow, with a completionHandler
                        MobileCore.start { MobileCore.configureWithAppID(adobeAppId) }
                    } catch (e: InvalidInitException) {
                        Log.e("AdobeCampaignPlugin", "Error while registering AdobeCampaign extensions ${e.localizedMessage}")
                        result.error("AdobeCampaign could not initialise!", call.method, e)
                        return
                    }
                    // On Google devices the reply comes later from the token listener, after
                    // onMethodCall has returned; on other devices it is sent immediately.
                    if (DeviceUtils.isGoogle()) {
                        try {
                            // If the task fails, the call gets an error reply. If it succeeds, the
                            // token becomes the push identifier, is cached for "collectPii", and
                            // the call gets true.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                                if (!it.isSuccessful) {
                                    result.error("AdobeCampaign could not able to receive Firebase token!", call.method, null)
                                } else {
                                    // Setting Push Identifier.
                                    MobileCore.setPushIdentifier(it.result)
                                    firebaseToken = it.result
                                    result.success(true)
                                }
                            }
                        } catch (e: Exception) {
                            // This only catches exceptions thrown while requesting the token;
                            // failures of the task itself are handled in the listener.
                            result.error("AdobeCampaign could not able to receive Firebase token!", call.method, e)
                            return
                        }
                    } else {
                        result.success(true)
                        return
                    }
                }
                "trackEvent" -> {
                    // Null arguments are passed to the SDK as they are.
                    val eventName = call.argument<String>("name")
                    val trackerActionType = call.argument<String>("type")
                    val contextData = call.argument<Map<String, String>>("params")
                    // Any type other than these two values is ignored.
                    when (trackerActionType) {
                        "TRACKER_TRIGGER_EVENT" -> MobileCore.trackAction(eventName, contextData)
                        "TRACKER_TRIGGER_SCREEN" -> MobileCore.trackState(eventName, contextData)
                    }
                    // The reply is true even when the type matched neither case.
                    result.success(true)
                }
                "fetchDeepLinkUrl" -> {
                    // Each link is returned once. For example, if deepLinkUrl is "x", the first
                    // call returns "x" and clears it, and a second call returns "". If sending the
                    // reply throws, the link is kept and an error reply is tried instead.
                    var exception:Exception? = null
                    var response:String = ""
                    try {
                        response = deepLinkUrl ?: ""
                    }catch (e:Exception){
                        exception = e;
                    }
                    if(exception == null) {
                        try{
                            result.success(response)
                            deepLinkUrl = ""
                        }catch (e:Exception){
                            exception = e
                        }
                    }
                    // Guarded so that a failure while sending the error reply does not propagate.
                    try {
                        if (exception != null) {
                            result.error("Could not able to fetch deeplink received from AdobeCampaign ", call.method, exception)
                        }
                    }catch (e :Exception){
                        e.printStackTrace()
                    }
                }
                "appendVisitorInfoForURL" -> {
                    // The arguments must be a bare String; otherwise the cast throws, the outer
                    // catch handles it, and no reply is sent.
                    Identity.appendVisitorInfoForURL(call.arguments as String, object : AdobeCallbackWithError<String> {
                        override fun call(appendedUrl: String?) {
                            try {
                                var appendedUrlHashMap: HashMap<String, String> = HashMap()

                                // Null and empty results both produce {"appendedURL": ""}.
                                if (appendedUrl != null && appendedUrl != "")
                                    appendedUrlHashMap["appendedURL"] = appendedUrl;
                                else
                                    appendedUrlHashMap["appendedURL"] = ""

                                mHandler.post(object : Runnable {
                                    override fun run() {
                                        result.success(appendedUrlHashMap)
                                    }
                                })
                            }catch (e: Exception){
                                e.printStackTrace()
                            }
                        }

                        // A failure is reported to Dart as a successful null rather than as an
                        // error.
                        override fun fail(adobeError: AdobeError?) {
                            try {
                                mHandler.post(object : Runnable {
                                    override fun run() {
                                        result.success(null)
                                    }
                                })
                            }catch (e: Exception){
                                e.printStackTrace()
                            }
                        }
                    })
                }
                "collectPii" -> {
                    // Dart maps arrive as HashMap through the standard codec. The put changes that
                    // same map, and a "pushToken" key sent from Dart is overwritten.
                    var data = call.arguments as HashMap<String, String>
                    data.put("pushToken", firebaseToken)
                    MobileCore.collectPii(data)
                    result.success(true)
                }
            }
        } catch (ex: Exception) {
            // Exceptions are only printed, so the Dart caller receives no reply for that call.
            ex.printStackTrace()
        }
    }


}
