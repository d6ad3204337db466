package com.sollario.feedapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.sollario.feedapp.custom_views.DownloadEditionDialog;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The feed app's door to the reader SDK, on the "ReaderPluginLauncher" channel:
 * "init" {apiKey} runs ReaderManager.init with the key and replies with its verdict (true / false);
 * "openEdition" {editionGuid, pageNum (optional), publicationId + downloadOnRead (optional)} opens that
 * edition in the reader (at that page) with the reader's config from the content server, after
 * downloading it (PSEditionManager) when downloadOnRead is true, and replies true once its page shows
 * (an error when it can't open; the reader must be initialised); "removeEdition" {editionGuid}
 * removes a downloaded edition's files and replies true.
 * Any call may carry shouldShowDownloadOnReadDialogue: while it is set, the reader opened shows
 * DownloadEditionDialog, which answers Dart ("downloadOnReadChanged") over the static channel and
 * clears the flag.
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
        Boolean showDialogue = call.argument("shouldShowDownloadOnReadDialogue");
        if (showDialogue != null) {
            shouldShowDownloadOnReadDialogue = showDialogue;
        }
        switch (call.method) {
            case "init":
                String apiKey = call.argument("apiKey");
                // the verdict may come on a worker thread: Dart is answered on the main thread
                ReaderManager.init(mApplication, apiKey,
                        verdict -> mMainHandler.post(() -> result.success(verdict)));
                break;
            case "openEdition":
                if (ReaderManager.getInstance() == null) {
                    result.error("reader", "the reader is not initialised", null);
                    break;
                }
                ContentOptions options = new ContentOptions();
                Integer pageNum = call.argument("pageNum");
                if (pageNum != null) {
                    options.pageNum = pageNum;
                }
                if (Boolean.TRUE.equals(call.argument("downloadOnRead"))) {
                    downloadThenOpen(call.argument("editionGuid"), call.argument("publicationId"), options, result);
                } else {
                    open(call.argument("editionGuid"), options, result);
                }
                break;
            case "removeEdition":
                if (ReaderManager.getInstance() == null) {
                    result.error("reader", "the reader is not initialised", null);
                } else {
                    remove(call.argument("editionGuid"), result);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    private void downloadThenOpen(String editionGuid, String publicationId, ContentOptions options, MethodChannel.Result result) {
        ReaderManager.getInstance().getEditionManager().get(editionGuid, publicationId, new IContentManager.IContentProgressListener() {
            @Override
            public void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state) {
            }

            @Override
            public void deliverContent(IContent content) {
                // downloaded: read from the edition's stored files
                options.cacheStrategy = ContentOptions.PREFER_CACHE;
                mMainHandler.post(() -> open(editionGuid, options, result));
            }

            @Override
            public void failed(ContentException exception) {
                mMainHandler.post(() -> result.error("reader", String.valueOf(exception), null));
            }
        });
    }

    /**
     * Gets the reader's config (its bars, page browser) through the content manager for the config
     * manager, then opens the reader; a config that fails to load leaves the reader as it is.
     */
    private void open(String editionGuid, ContentOptions options, MethodChannel.Result result) {
        ReaderManager.getInstance().getContentManager().getConfig(null, new IContentManager.IContentListener<PSConfig>() {
            @Override
            public void deliverContent(PSConfig config) {
                ReaderManager.getInstance().getConfigManager().setConfig(config);
                mMainHandler.post(() -> show(editionGuid, options, result));
            }

            @Override
            public void failed(ContentException exception) {
                mMainHandler.post(() -> show(editionGuid, options, result));
            }
        });
    }

    /** Opens the reader on the edition (with the dialog on it while the flag is set). */
    private void show(String editionGuid, ContentOptions options, MethodChannel.Result result) {
        if (shouldShowDownloadOnReadDialogue) {
            showDownloadOnReadDialogue(editionGuid);
        }
        AtomicBoolean answered = new AtomicBoolean();
        ReaderManager.getInstance().loadReader(mApplication, editionGuid, options, new ReaderLoadListener() {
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
    }

    /** Removes the downloaded edition's files (PSEditionManager.remove); replies true when done. */
    private void remove(String editionGuid, MethodChannel.Result result) {
        ReaderManager.getInstance().getEditionManager().remove(editionGuid, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection edition) {
                mMainHandler.post(() -> result.success(true));
            }

            @Override
            public void failed(ContentException exception) {
                mMainHandler.post(() -> result.error("reader", String.valueOf(exception), null));
            }
        });
    }

    /** Adds DownloadEditionDialog to the bottom of the next reader screen shown. */
    private void showDownloadOnReadDialogue(String editionGuid) {
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity instanceof ReaderContainerActivity) {
                    mApplication.unregisterActivityLifecycleCallbacks(this);
                    DownloadEditionDialog dialog = new DownloadEditionDialog(activity);
                    dialog.setEditionGuid(editionGuid);
                    activity.addContentView(dialog, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
