/*
 * Shows a single Button as a Flutter platform view; tapping it opens the Test activity. Each view
 * registers a "ReaderView" method channel and stores it in the companion object, replacing any
 * earlier one. The only handled method, loadUrl, answers with null. setupComponents asks the
 * content manager of the ReaderManager instance for the "test" config, ignores delivered content
 * and prints failures.
 */
package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

class ReaderHolderView internal constructor(val context:Context, messenger: BinaryMessenger, id: Int, args: Any?): PlatformView,
    MethodCallHandler {

    private val button: Button = Button(context)
    private val mHandler: Handler = Handler()
    val mReaderManager: ReaderManager = ReaderManager.getInstance()

    override fun getView(): View {
        return button
    }

    /**
     * Unlike PageViewControllerView there is no try/catch here, so a non-String loadUrl argument
     * throws from the cast in loadUrl.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "loadUrl" -> loadUrl(call, result)
            else -> result.notImplemented()
        }
    }
    override fun dispose() {
    }

    init {
        button.text = "Text"
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // FLAG_ACTIVITY_NEW_TASK is added because the stored context may not be an
                // activity.
                val i = Intent(context, Test::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, i, null)
            }
        })
        channel = MethodChannel(messenger, "ReaderView")
        channel.setMethodCallHandler(this)
    }
    private fun loadUrl(methodCall: MethodCall, result: Result) {
        val url = methodCall.arguments as String

        result.success(null)
    }

    private fun setupComponents() {
        val contentListener = object : IContentManager.IContentListener<Any> {
            override fun deliverContent(content: Any?) {
            }

            override fun failed(exception: ContentException?) {
                exception?.printStackTrace()
            }
        }
        // A failure arrives as a possibly null ContentException, which is only printed.
        mReaderManager.contentManager.getConfig("test", contentListener)
    }

    companion object {
        lateinit var  channel: MethodChannel
    }
}
