package com.sollario.feedapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.ReaderManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The feed app's door to the reader SDK, on the "ReaderPluginLauncher" channel:
 * "init" {apiKey} runs ReaderManager.init with the key and replies with its verdict (true / false).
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
            default:
                result.notImplemented();
        }
    }
}
