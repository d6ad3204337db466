package com.sollario.feedapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The feed app's door to the reader SDK, on the "ReaderPluginLauncher" channel:
 * "init" {apiKey} runs ReaderManager.init with the key and replies with its verdict (true / false);
 * "openEdition" {editionGuid, pageNum (optional)} opens that edition in the reader (at that page) and
 * replies true once its page shows (an error when it can't open; the reader must be initialised).
 * The channel and shouldShowDownloadOnReadDialogue are static: DownloadEditionDialog answers Dart over
 * the channel and clears the flag.
 */
public class ReaderPluginLauncher implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static MethodChannel channel;
    public static boolean shouldShowDownloadOnReadDialogue = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Application mApplication;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mApplication = (Application) binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "ReaderPluginLauncher");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                String apiKey = call.argument("apiKey");
                // the verdict may come on a worker thread: Dart is answered on the main thread
                ReaderManager.init(mApplication, apiKey,
                        verdict -> mMainHandler.post(() -> result.success(verdict)));
                break;
            case "openEdition":
                ReaderManager readerManager = ReaderManager.getInstance();
                if (readerManager == null) {
                    result.error("reader", "the reader is not initialised", null);
                    break;
                }
                ContentOptions options = new ContentOptions();
                Integer pageNum = call.argument("pageNum");
                if (pageNum != null) {
                    options.pageNum = pageNum;
                }
                AtomicBoolean answered = new AtomicBoolean();
                readerManager.loadReader(mApplication, (String) call.argument("editionGuid"), options, new ReaderLoadListener() {
                    @Override
                    public void loaded() {
                        if (answered.compareAndSet(false, true)) {
                            mMainHandler.post(() -> result.success(true));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        if (answered.compareAndSet(false, true)) {
                            mMainHandler.post(() -> result.error("reader", String.valueOf(exception), null));
                        }
                    }
                });
                break;
            default:
                result.notImplemented();
        }
    }
}
