package com.sollario.feedapp

import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Opens the article screens for the Dart side: "launch" {webViewData JSON, simple} starts
 * WebViewFull, or WebViewFullSimple when simple is true, handing the data over through
 * ExtendedDataHolder. The screens call back to Dart on this plug-in's channel.
 */
class ArticleSDKLauncher : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "ArticleSDKLauncher")
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "launch" -> {
                    val data = hashMapOf("webViewData" to call.argument<String>("webViewData"))
                    ExtendedDataHolder.getInstance().putExtra("data", data)
                    val screen = if (call.argument<Boolean>("simple") == true) WebViewFullSimple::class.java
                    else WebViewFull::class.java
                    context.startActivity(Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    companion object {
        var channel: MethodChannel? = null
    }
}
