/*
 * Opens a user-consent preference screen from Flutter through the OneTrust publishers SDK. The
 * channel lives in the companion object and is shared by every instance; init creates it and
 * setupMethodChannel stores the activity and Application and installs the handler. Each call hands
 * its Result to MainActivity.setResult and never replies here. A screen is launched only when both
 * "domainURL" and "domainId" are present.
 */
package com.sollario.feedapp.oneTrustUserConsent

import android.app.Activity
import android.app.Application
import android.content.Context
import com.onetrust.otpublisherssdk.OTPublishersSDK
import com.sollario.feedapp.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class UserConsentPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {

    private val CHANNEL_NAME = "UserConsentPlugin";
    private var activity: Activity? = null
    private var context: Context? = null

    /**
     * The Result is handed over before any argument check, so calls with unknown names or missing
     * keys also get no reply from this class.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        MainActivity.setResult(result)
        // The whole argument object must be a map; any other type throws here, outside the try
        // below.
        val map = call.arguments as HashMap<String, String>
        val domainURL = map["domainURL"]
        val domainId = map["domainId"]
        // A new SDK object is built per call from the Application; it stays null before an
        // activity attaches.
        var otSDK: OTPublishersSDK? = null;
        if (context != null){
            otSDK = OTPublishersSDK(context!!)
        }

        // Both keys are needed even for "privacySettings", which does not use them: a call
        // carrying only "domainURL" launches nothing.
        if (domainURL != null && domainId != null){
            try{
                when (call.method) {

                    "initialiseAndShow" -> {
                        if (otSDK!= null){
                            otSDK.initializeOneTrustPublishersSDK(domainURL,domainId)
                        }
                        // The preference center result returns to the activity with request code
                        // MainActivity.CONSENT_REQUEST.
                        activity?.startActivityForResult(
                            otSDK?.loadPreferenceCenter(false), MainActivity.CONSENT_REQUEST);
                    }

                    "privacySettings" -> {
                        // Builds yet another SDK object from context; if context or activity is
                        // null nothing is started.
                        activity?.startActivityForResult(
                            context?.let { OTPublishersSDK(it).loadPreferenceCenter(true) }, MainActivity.CONSENT_REQUEST);
                    }
                }
            }
            catch (ex:Exception){
                // Failures from the SDK or from starting the activity are only printed.
                ex.printStackTrace()
            }
        }


    }


    /**
     * Registrar-based setup does both steps at once, since the registrar supplies the messenger
     * and the activity together.
     */
    fun registerWith(registrar: Registrar) {
        init(registrar.messenger())
        setupMethodChannel(registrar.activity(), registrar.activity().application)
    }


    private fun init(messenger: BinaryMessenger) {
        // Writes the shared companion field, so creating the channel again replaces it for every
        // instance.
        UserConsentPlugin.channel = MethodChannel(messenger, CHANNEL_NAME)
    }

    private fun setupMethodChannel(activity: Activity, application: Application){
        this.activity = activity
        this.context = application
        UserConsentPlugin.channel?.setMethodCallHandler(this)
    }

    companion object {
        var channel: MethodChannel? = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        init(flutterPluginBinding.binaryMessenger)
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        setupMethodChannel(activityPluginBinding.activity,activityPluginBinding.activity.application)
    }

    /**
     * The handler is removed until the reattach below sets it again on the shared channel.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        channel?.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        setupMethodChannel(binding.activity,binding.activity.application)
    }

    /**
     * Clears the shared channel and the activity, but context keeps the Application.
     */
    override fun onDetachedFromActivity() {
        channel?.setMethodCallHandler(null)
        channel = null
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

}
