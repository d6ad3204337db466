/*
 * Holds one shared ReaderManager and static references to every SDK manager, and runs a chained
 * start-up that ends in a single StartupListener verdict. init hops off the main thread and builds
 * all managers in initManagers; the edition manager's listener then drives continueInit.
 * continueInit stores the API key, checks a cache marker file, applies a default state asset and
 * any saved config, runs the database cleanups if the marker was missing, and downloads the init
 * endpoint with the key. Success leads to completeInitialization, which registers activity
 * callbacks and sets mIsInitialized; every failure goes to cancelInitialization, which clears all
 * shared state and reports false. After start-up, the getters, setters and loadReader overloads
 * work on those static fields, and errors flow through reportError to the action manager.
 */
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.access.IAccessManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.adverts.IAdvertManager;
import com.sollario.reader_sdk.component.automation.IAutoCleaner;
import com.sollario.reader_sdk.component.automation.PSAutoCleanerAfterDays;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IComparisonManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.ICourierManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.content.ITTSManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.content.PSCourierManager;
import com.sollario.reader_sdk.component.content.PSPathManager;
import com.sollario.reader_sdk.component.content.PSTTSManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.encryption.IEncryptionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.localization.ILocalizationManager;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.IMediaLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.PSMediaLoader;
import com.sollario.reader_sdk.component.reader.popups.IPopupManager;
import com.sollario.reader_sdk.component.reader.popups.PSPopupManager;
import com.sollario.reader_sdk.component.sharing.ISharingManager;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.Listeners;
import com.pdftron.pdf.PDFNet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Class that handles content fetching, parsing, interpreting
 * and final display.
 */
public class ReaderManager
{
    /**
     * Set from the application's package name in initManagers, so it is null until the first init
     * reaches that step; getBroadcastKillActivityAction builds the kill broadcast action from it.
     */
    public static String PACKAGE_NAME;

    /**
     * Receives one boolean verdict per start-up attempt. Because init and continueInit move
     * themselves onto PSThreadManager, the call may arrive on whichever thread finishes the last
     * step rather than on the main thread.
     */
    public interface StartupListener
    {
        void startupVerdict(boolean success);
    }

    private static final String TAG = "PS_" + ReaderManager.class.getSimpleName();
    /**
     * Assigned in initManagers and set back to null only by cancelInitialization. A non-null value
     * does not mean start-up finished; mIsInitialized tracks that.
     */
    private static ReaderManager sInstance;

    private Application mApplication;

    public static long sReaderActivityHash = -1;
    /**
     * Every loadReader overload that gets past its options null check overwrites this field before
     * calling the loader, so it holds the listener of the most recent load request.
     */
    public static ReaderLoadListener sReaderLoadListener;

    /**
     * These fields are static, so they are shared by all callers and outlive any one ReaderManager
     * object. initManagers creates most of them; access, advert, comparison and localization
     * managers are only ever set through their setters. cancelInitialization sets them back to
     * null.
     */
    private static IAccessManager   sAccessManager;
    private static IActionManager   sActionManager;
    private static IAdvertManager   sAdvertManager;
    private static IAutoCleaner     sAutoCleaner;
    private static IBookmarkManager sBookmarkManager;
    private static ICacheManager    sCacheManager;
    private static PSClassManager   sClassManager;
    private static IConfigManager   sConfigManager;
    private static IComparisonManager sComparisonManager;
    private static IContentManager  sContentManager;
    private static IDownloadsManager sDownloadsManager;
    private static IEditionManager  sEditionManager;
    private static IEncryptionManager sEncryptionManager;
    private static IEndpointManager sEndpointManager;
    private static IImageManager    sImageManager;
    private static ILocalizationManager sLocalizationManager;
    private static IMediaLoader     sMediaLoader;
    private static IParserManager   sParserManager;
    private static IPathManager     sPathManager;
    private static IStylingManager  sStylingManager;

    private static IPopupManager    sPopupManager;
    private static PSReaderLoader   sReaderLoader;
    private static ISharingManager  sSharingManager;
    private static ICourierManager  sCourierManager;
    private static ITTSManager      sTTSManager;

    /**
     * Weak references let registered fragments be garbage collected. The list is created in
     * initManagers right after the instance, so it is null only on an instance built by some other
     * route.
     */
    private List<WeakReference<Fragment>> fragList;

    private String mAPIKey;
    private boolean mAutoKillActivities;
    /**
     * Defaults to true; within this class it is only stored and returned through its getter and
     * setter.
     */
    private boolean mUseSingleReaderInstance = true;
    /**
     * Counts live ReaderContainerActivity instances. It is raised in onActivityCreated and lowered
     * in onActivityDestroyed, and together with mParent it lets the first container become the
     * parent until every container is gone.
     */
    private int mActivityCount = 0;
    private Activity mParent;
    public static boolean displayToasts = true;
    /**
     * Set by continueInit when the marker file has vanished, and cleared again once both database
     * cleanups in onCacheCheckFailed have reported back.
     */
    private boolean mCacheCheckFailed;
    /**
     * Becomes true only in completeInitialization, after the API key download succeeded.
     * checkReaderManagerAlive passes this value on when an instance already exists.
     */
    private boolean mIsInitialized = false;

    /**
     * 'Master' Initialization method. This must be called to initialize ReaderManager
     * @param application the application object
     * @param apiKey the api key that was provided by SollaRio
     * @param startupListener notified with the result of the initialization
     */
    public static synchronized void init(@NonNull final Application application, @NonNull final String apiKey, @Nullable final StartupListener startupListener)
    {
        // Everything is wrapped so that an exception anywhere in the synchronous part is reported
        // and turned into a false verdict through cancelInitialization. It does not propagate to
        // the caller.
        try
        {
            if (!TextUtils.isEmpty(apiKey))
            {
                // sInstance is assigned early inside initManagers, before any check has passed. init
                // is synchronized, so a second init runs once initManagers is done; arriving while
                // the first is still running, it is reported here as already initialized with a
                // verdict of true.
                if (sInstance == null)
                {
                    //Not run on the main thread, re-run on a worker thread
                    if(Looper.myLooper() == Looper.getMainLooper())
                    {
                        // The resubmitted call re-enters init on the worker thread. It checks
                        // sInstance again under the class lock, so two main-thread calls queued
                        // back to back still build the managers only once.
                        PSThreadManager.getInstance().submit(
                                () -> init(application, apiKey, startupListener)
                        );
                    }
                    else
                    {
                        Log.d(TAG, "readerManager is null, init-ing...");
                        // initManagers builds the managers and hands this listener to
                        // PSEditionManager. Its complete callback starts the rest of the chain in
                        // continueInit, and its failed callback cancels with the generic init
                        // error.
                        initManagers(
                                application,
                                apiKey,
                                new Listeners.CompleteFailedListener() {
                                    @Override
                                    public void complete() {
                                        continueInit(application, apiKey, startupListener);
                                    }

                                    @Override
                                    public void failed() {
                                        cancelInitialization(application, R.string.error_initproblem, startupListener);
                                    }
                                }
                        );
                    }
                }
                else
                {
                    // A repeated init only logs a stack trace and reports success. It does not
                    // rebuild the managers or re-check the API key passed this time.
                    new Exception("ReaderManager already init-ed!").printStackTrace();

                    if(startupListener != null)
                    {
                        startupListener.startupVerdict(true);
                    }
                }
            }
            else
            {
                // With an empty key the error is only reported. cancelInitialization is not called
                // and the startup listener is never notified, so a caller waiting on the verdict
                // gets no answer.
                ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                e.setInternalException(new Exception(application.getString(R.string.error_apiinvalid)));
                reportError(e);
            }
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);

            cancelInitialization(application, R.string.error_initproblem, startupListener);
        }
    }

    /**
     * This method is called in case ReaderManager crashed/died, so we can "re-init" in our MainApplication or other places
     * and restart again
     */
    public static void checkReaderManagerAlive(@NonNull final Application application, @Nullable final StartupListener startupListener)
    {
        try
        {
            // Re-initialises from the API key that continueInit stored under "app_apikey".
            // ReaderPreferences needs its context set before that stored key can be read, because
            // initManagers, which normally sets it, has not run yet.
            if(sInstance == null)
            {
                ReaderPreferences.setContext(application);

                String savedApiKey = ReaderPreferences.getInternalPrefs().getString(
                        "app_apikey", ""
                );
                // If no key was ever stored, for example on a fresh install before any init,
                // nothing happens and the listener is not called.
                if(!TextUtils.isEmpty(savedApiKey))
                {
                    init(
                            application,
                            savedApiKey,
                            success -> {
                                try
                                {
                                    Log.w(TAG, "ReaderManager init-ed");
                                    if(startupListener != null)
                                    {
                                        startupListener.startupVerdict(success);
                                    }
                                }
                                catch(Throwable e)
                                {
                                    e.printStackTrace();
                                }
                            }
                    );
                }
            }
            else
            {
                if(startupListener != null)
                {
                    // While an init is still running, sInstance exists but mIsInitialized is still
                    // false. A caller polling here then receives false even though that start-up
                    // may still succeed.
                    startupListener.startupVerdict(sInstance.mIsInitialized);
                }
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();

            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    private static void continueInit(final Application application, final String apiKey, final @Nullable StartupListener startupListener)
    {
        try
        {
            // continueInit is reached from the edition manager's callback, which may run on the
            // main thread. The same hop as in init keeps the file and preference work below off
            // it.
            if(Looper.myLooper() == Looper.getMainLooper())
            {
                PSThreadManager.getInstance().submit(
                        () -> continueInit(application, apiKey, startupListener)
                );
            }
            else
            {
                // The key is stored before it has been verified. A later checkReaderManagerAlive
                // can therefore re-run init with a key that the server then rejects, which ends in
                // cancelInitialization again.
                ReaderPreferences.addInternalPref("app_apikey", apiKey);

                //Check for the cache check file - if it is missing, the cache was cleared
                final File f = sInstance.getCacheCheckFile();
                // The preference defaults to true when unset, so the very first start writes the
                // marker and never flags a cache problem. Every later start only tests for the
                // file.
                if(ReaderPreferences.getInternalPrefs().getBoolean("firstInit", true))
                {
                    sInstance.writeCacheCheckFile(f);

                    ReaderPreferences.addInternalPref("firstInit", false);
                }
                else
                {
                    //The file doesn't exist, flag the cache for cleanup
                    if(!f.exists())
                    {
                        Log.d(TAG, "PSCacheManager: cache cleared");

                        sInstance.mCacheCheckFailed = true;
                    }
                }

                //Look for default state settings file...
                String defaultStateJSON = FileManipUtils.loadAssetTextAsString(application, "defaultState.json");

                // A missing or unreadable asset leaves the config manager's default item state
                // untouched.
                if (defaultStateJSON != null)
                {
                    //parse and apply...
                    Object parserObj = sParserManager.parse(
                            new ConfigItemStateParser(),
                            defaultStateJSON,
                            null
                    );

                    //Apply new state configuration
                    if (parserObj instanceof PSConfigItemState)
                    {
                        sConfigManager.setDefaultConfigItemState((PSConfigItemState) parserObj);
                    }
                }

                //Apply a previously saved config file, if any
                Object configObj = getSavedConfig("renewal_psconfigfile");
                if (configObj instanceof PSConfig)
                {
                    sConfigManager.setConfig((PSConfig) configObj);
                }


                // This checker is the single continuation after the optional cache cleanup. A
                // false verdict cancels with the generic error, while true starts the API key
                // check against the init endpoint.
                final StartupListener checker = success -> {
                    if(success)
                    {
                        //verify API key
                        if (!TextUtils.isEmpty(apiKey))
                        {
                            //Check the API Key
                            final IDownloadsManager.IDownloaderListener dListener = new IDownloadsManager.IDownloaderListener()
                            {
                                // Any successful download counts as a valid key. The returned file
                                // path and cached object are not inspected before start-up
                                // completes.
                                @Override
                                public void downloadComplete(final String filePath, final CachedObject co, GenericRequest<?> parentRequest)
                                {
                                    try
                                    {
                                        completeInitialization(application, apiKey, startupListener);
                                    }
                                    catch(Throwable e)
                                    {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(e);
                                        reportError(contentException);
                                    }
                                }

                                @Override
                                public void failed(final String urlAttempted, final GenericRequest<?> parentRequest, final ContentException e)
                                {
                                    // Any download failure, network errors included, is reported
                                    // to the user as an invalid API key, and the start-up verdict
                                    // becomes false.
                                    try
                                    {
                                        //failed
                                        cancelInitialization(application, R.string.error_apiinvalid, startupListener);
                                    }
                                    catch(Throwable exception)
                                    {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(exception);
                                        reportError(contentException);
                                    }
                                }
                            };

                            // The options carry the key and the strategy string "prefer_network"
                            // into the downloads manager, which decides how to apply them to this
                            // request.
                            String url = sEndpointManager.getInitEndpoint().toString();
                            ContentOptions contentOptions = new ContentOptions();
                            contentOptions.apiKey = apiKey;
                            contentOptions.cacheStrategy = "prefer_network";

                            //Let's see if api key is valid
                            sDownloadsManager.download(
                                    application,
                                    url,
                                    contentOptions,
                                    dListener
                            );
                        }
                        else
                        {
                            //no API key, can't continue
                            cancelInitialization(application, R.string.error_apimissing, startupListener);
                        }
                    }
                    else
                    {
                        //didn't succeed (some internal error) - no API call for this
                        cancelInitialization(application, R.string.error_initproblem, startupListener);
                    }
                };

                // onCacheCheckFailed runs both cleanups on a worker and then calls the checker
                // with their combined verdict. Otherwise the checker runs at once with true.
                if(sInstance.mCacheCheckFailed)
                {
                    //This will call the checker when done
                    sInstance.onCacheCheckFailed(checker);
                }
                else
                {
                    checker.startupVerdict(true);
                }

            }
        }
        catch(Throwable e)
        {
            // Any exception in this synchronous part, including from getCacheCheckFile, ends
            // start-up with the generic init error and a false verdict.
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);

            cancelInitialization(application, R.string.error_initproblem, startupListener);
        }
    }

    protected static void initManagers
    (
            final Application application,
            final String apiKey,
            final @NonNull Listeners.CompleteFailedListener listener
    )
    {
        try
        {
            //First calls, must setup our stuff
            ReaderPreferences.setContext(application);
            PACKAGE_NAME = application.getPackageName();
            sInstance = new ReaderManager(application);
            // The fragment list and key are attached straight after construction, before any
            // manager exists, so the instance is complete before PSAutoCleanerAfterDays receives
            // it below.
            sInstance.fragList = new ArrayList<>();
            sInstance.mAPIKey = apiKey;

            //Create new managers
            sPathManager = new PSPathManager(application);
            // The construction order follows constructor arguments. The path manager comes before
            // the cache, and path, cache and endpoint managers come before downloads; moving a
            // line above one of its inputs would pass null.
            sCacheManager = new PSCacheManager(application, sPathManager);
            sEndpointManager = new PSEndpointManager(application);
            sDownloadsManager = new PSDownloadsManager(application, sCacheManager, sPathManager, sEndpointManager);
            sParserManager = new PSParserManager();

            sConfigManager = new PSConfigManager();


            //Create component managers
            sAutoCleaner = new PSAutoCleanerAfterDays(sInstance);
            sReaderLoader = new PSReaderLoader();
            sEncryptionManager = new PSEncryptionManager();
            sSharingManager = new PSSharingManager();
            sActionManager = new PSActionManager();
            sStylingManager = new PSStylingManager(sDownloadsManager);
            // Fonts are loaded right after the styling manager is built, using the downloads
            // manager it was given.
            sStylingManager.initFonts(application);
            sClassManager = new PSClassManager(application);
            sPopupManager = new PSPopupManager();
            sCourierManager = new PSCourierManager(application);
            sTTSManager = new PSTTSManager(application);

            // The media loader needs the action and endpoint managers, so it must stay after both.
            sMediaLoader = new PSMediaLoader(sActionManager, sEndpointManager);

            // The content manager takes the endpoint, downloads, parser, path, cache and config
            // managers. The bookmark and image managers after it depend on it in turn.
            sContentManager = new PSContentManager(
                    application,
                    sEndpointManager,
                    sDownloadsManager,
                    sParserManager,
                    sPathManager,
                    sCacheManager,
                    sConfigManager
            );

            sBookmarkManager = new PSBookmarkManager(application, sContentManager, sPathManager, sActionManager);
            sImageManager = new PSImageManager(application, sContentManager, sEncryptionManager, sCacheManager);

            // The edition manager is built last and receives the start-up listener. Whatever it
            // signals decides whether continueInit or cancelInitialization runs next.
            sEditionManager  = new PSEditionManager(
                    application,
                    sPathManager,
                    sEndpointManager,
                    sCacheManager,
                    sContentManager,
                    sActionManager,
                    sDownloadsManager,
                    listener
            );
        }
        catch(Throwable e)
        {
            // A failure here is reported and fails the start-up, as the listener passed to
            // PSEditionManager would not fire.
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);

            listener.failed();
        }
    }

    protected static void completeInitialization
    (
            final Application application,
            final String apiKey,
            final @Nullable StartupListener startupListener
    )
    {
        // The callbacks are registered on the Application, so they see every activity in the
        // process, not only SDK screens. They read sInstance on each call and do nothing once it
        // has been cleared.
        try
        {
            //this only needs to be called first time after Manager init-ed
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                {
                    try
                    {
                        if(sInstance != null)
                        {
                            if(activity instanceof ReaderContainerActivity)
                            {
                                // Example: the first container is created with count 0 and no
                                // parent, so it becomes the parent and the count is 1. A second
                                // container raises the count to 2 and leaves the parent unchanged.
                                if(sInstance.mActivityCount == 0 && sInstance.getParent() == null)
                                {
                                    sInstance.setParent(activity);
                                }

                                sInstance.mActivityCount = sInstance.mActivityCount + 1;
                            }

                            if (activity instanceof BaseActivity)
                            {
                                // The layout direction is applied when each BaseActivity is
                                // created, from the current config value. This callback does not
                                // touch activities that already exist when setRightToLeftMode
                                // changes it.
                                activity.getWindow().getDecorView().setLayoutDirection(
                                        PSUtils.getLayoutDirectionFromConfigSetting(sConfigManager.isRightToLeft())
                                );
                            }
                        }
                    }
                    catch(Throwable e)
                    {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        reportError(contentException);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity)
                {
                    try
                    {
                        if(sInstance != null)
                        {
                            // Only containers lower the count, but the parent check below runs for
                            // every destroyed activity. Example: with two containers open,
                            // destroying both takes the count 2→1→0, and the parent is cleared at
                            // 0.
                            if(activity instanceof ReaderContainerActivity)
                            {
                                sInstance.mActivityCount = sInstance.mActivityCount - 1;
                            }

                            if(sInstance.mActivityCount == 0 && sInstance.getParent() != null)
                            {
                                sInstance.setParent(null);
                            }
                        }
                    }
                    catch(Throwable e)
                    {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        reportError(contentException);
                    }
                }


                //Unused methods
                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }
            });

            // From here on checkReaderManagerAlive reports true, even while the auto cleaner below
            // is still running.
            sInstance.mIsInitialized = true;

            if (PSUtils.isDebug())
            {
                Log.d(TAG, "SDK Initialized!");
                // In debug builds this logs the PDFNet library version in use.
                Log.d("PDFTron version", String.valueOf(PDFNet.getVersion()));
            }

            // The auto cleaner is handed the start-up listener and delivers the final verdict
            // itself. If it was replaced with null through setAutoCleaner, success is reported
            // directly.
            if (sAutoCleaner != null) {
                sAutoCleaner.cleanUp(startupListener);
            } else {
                if (startupListener != null) {
                    startupListener.startupVerdict(true);
                }
            }
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);

            // This guard catches anything cancelInitialization throws while handling the first
            // error, so such a failure is reported too and never escapes.
            try
            {
                cancelInitialization(application, R.string.error_initproblem, startupListener);

            }
            catch(Throwable exception)
            {
                ContentException subException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                subException.setInternalException(exception);
                reportError(subException);
            }
        }
    }

    protected static void cancelInitialization(final Context context, int messageResource, final @Nullable StartupListener startupListener) {
        // The toast and the clearing of all shared fields happen before the listener is told
        // false. A listener that reacts by calling init therefore finds sInstance null and starts
        // from scratch.
        try {
            PSUtils.displayToast(context, context.getResources().getString(messageResource));

            // After this, getInstance and the static getters return null, and the loadReader and
            // config methods will fail until init runs again.
            sInstance = null;
            sReaderLoader = null;
            sEncryptionManager = null;
            sSharingManager = null;
            sParserManager = null;
            sPathManager = null;
            sCacheManager = null;
            sDownloadsManager = null;
            sEndpointManager = null;
            sContentManager = null;
            sConfigManager = null;
            sActionManager = null;
            sImageManager = null;
            sStylingManager = null;
            sClassManager = null;
            sEditionManager = null;
            sPopupManager = null;
            sBookmarkManager = null;
            sMediaLoader = null;
            sCourierManager = null;
            sAccessManager = null;
            sAdvertManager = null;
            sLocalizationManager = null;
            sTTSManager = null;
            sAutoCleaner = null;

            if (startupListener != null) {
                startupListener.startupVerdict(false);
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    /**
     * Saves a configuration object under the given file name
     * @param obj the object to be saved
     * @param fileName the file name to save it under
     */
    public static void saveReaderConfig(final Object obj, final String fileName)
    {
        try
        {
            // A null object or empty file name silently saves nothing.
            if (
                    !TextUtils.isEmpty(fileName) &&
                            obj != null
            )
            {
                //Save config object
                String path = sPathManager.getPersistentCacheDir() + "/renewal";

                if (!TextUtils.isEmpty(path)) {
                    //Make path...
                    File file = new File(path);
                    // The result of mkdirs is not checked; if the directory cannot be made, the
                    // error surfaces when the stream is opened and is reported.
                    file.mkdirs();

                    //Save config file
                    path = file.getPath();

                    file = new File(path, fileName);

                    if (!file.exists())
                        file.createNewFile();

                    // Standard Java serialization is used, so obj and everything it references
                    // must be Serializable, or the write throws and is reported. An existing file
                    // is overwritten, and both streams are closed even when writing fails.
                    try (FileOutputStream fos = new FileOutputStream(file);
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(obj);
                    }

                    if(PSUtils.isDebug())
                        Log.i(TAG, "File saved! " + fileName);
                }
            }
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    /**
     * Gets a specific saved reader config object, if available
     * @return the config object, or null if not found
     */
    public static Object getSavedConfig(final String fileName)
    {
        Object result = null;

        // Returns null when the file is missing or when reading fails for any reason; failures are
        // also reported. Reading creates the directory as a side effect.
        try {
            String path = sPathManager.getPersistentCacheDir() + "/renewal";

            if (!TextUtils.isEmpty(path))
            {
                File file = new File(path);

                file.mkdirs();

                path = file.getPath();
                file = new File(path, fileName);

                if (file.exists())
                {
                    try (FileInputStream fis = new FileInputStream(file);
                         ObjectInputStream ois = new ObjectInputStream(fis)) {
                        // readObject needs the stored classes to be loadable in their current
                        // form. A class change that breaks deserialization is caught below, and
                        // null is returned.
                        result = ois.readObject();
                    }

                    if(PSUtils.isDebug())
                        Log.d(TAG, "File loaded! " + fileName);
                }
            }
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }

        return result;
    }

    public ReaderManager(Application application)
    {
        mApplication = application;

        try
        {
            // A missing debug flag resource is only reported; the application reference above is
            // already kept, so the object stays usable.
            Consts.isDebug = application.getResources().getBoolean(R.bool.psutils_isdebug);
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    /**
     * This is the default instance of the reader loader
     */
    public static PSReaderLoader getReaderLoader()
    {
        // Returns null before initManagers has run and after cancelInitialization.
        return sReaderLoader;
    }

    /**
     * If you need to override the default PSReaderLoader instance
     * @param loader the loader object that takes care of loading the reader for you.
     */
    public void setReaderLoader(PSReaderLoader loader)
    {
        // The field is static and shared by all loadReader calls. initManagers assigns a fresh
        // PSReaderLoader, so a custom loader has to be set after init, and again after any
        // re-init.
        sReaderLoader = loader;
    }

    public static ReaderManager getInstance()
    {
        // This can return an instance whose start-up is still in progress or later fails. Check
        // the verdict, or checkReaderManagerAlive, rather than a non-null result.
        return sInstance;
    }

    public IAccessManager getAccessManager(){
        return sAccessManager;
    }

    /**
     * Set access manager
     */
    public void setAccessManager(IAccessManager accessManager){
        // The setters write the shared static fields, so the change is seen by every holder of
        // ReaderManager. initManagers recreates most managers and cancelInitialization clears all
        // but one, so custom managers must be set after start-up.
        sAccessManager = accessManager;
    }

    public IActionManager getActionManager(){
        return sActionManager;
    }

    /**
     * Set action manager
     */
    public void setActionManager(IActionManager actionManager){
        sActionManager = actionManager;
    }

    public IAdvertManager getAdvertManager(){
        return sAdvertManager;
    }

    /**
     * Set advert manager
     */
    public void setAdvertManager(IAdvertManager advertManager){
        sAdvertManager = advertManager;
    }

    /**
     * Get application context
     */
    public Application getApplicationContext(){
        return mApplication;
    }

    public IBookmarkManager getBookmarkManager(){
        return sBookmarkManager;
    }

    /**
     * Set bookmark manager
     */
    public void setBookmarkManager(IBookmarkManager bookmarkManager){
        sBookmarkManager = bookmarkManager;
    }

    public ICacheManager getCacheManager(){
        return sCacheManager;
    }

    /**
     * Set cache manager
     */
    public void setCacheManager(ICacheManager cacheManager){
        sCacheManager = cacheManager;
    }

    public PSClassManager getClassManager(){
        return sClassManager;
    }

    /**
     * Set class manager
     */
    public void setClassManager(PSClassManager classManager){
        sClassManager = classManager;
    }

    public IConfigManager getConfigManager(){
        return sConfigManager;
    }

    /**
     * Set config manager
     */
    public void setConfigManager(IConfigManager configManager){
        sConfigManager = configManager;
    }

    public IContentManager getContentManager(){
        return sContentManager;
    }

    /**
     * Set content manager
     */
    public void setContentManager(IContentManager contentManager){
        sContentManager = contentManager;
    }

    public ITTSManager getTTSManager(){
        return sTTSManager;
    }

    /**
     * Set TTS manager
     */
    public void setTTSManager(ITTSManager ttsManager){
        sTTSManager = ttsManager;
    }

    public IComparisonManager getComparisonManager(){
        return sComparisonManager;
    }

    /**
     * Set comparison manager
     */
    public void setComparisonManager(IComparisonManager comparisonManager){
        sComparisonManager = comparisonManager;
    }

    public IDownloadsManager getDownloadsManager(){
        return sDownloadsManager;
    }

    /**
     * Set downloads manager
     */
    public void setDownloadsManager(IDownloadsManager downloadsManager){
        sDownloadsManager = downloadsManager;
    }

    public IEditionManager getEditionManager(){
        return sEditionManager;
    }

    /**
     * Set edition manager
     */
    public void setEditionManager(IEditionManager editionManager){
        sEditionManager = editionManager;
    }

    public IEncryptionManager getEncryptionManager(){
        return sEncryptionManager;
    }

    /**
     * Set encryption manager
     */
    public void setEncryptionManager(IEncryptionManager encryptionManager){
        sEncryptionManager = encryptionManager;
    }

    public IEndpointManager getEndpointManager(){
        return sEndpointManager;
    }

    /**
     * Set endpoint manager
     */
    public void setEndpointManager(IEndpointManager endpointManager){
        sEndpointManager = endpointManager;
    }

    public IImageManager getImageManager(){
        return sImageManager;
    }

    /**
     * Set image manager
     */
    public void setImageManager(IImageManager imageManager){
        sImageManager = imageManager;
    }

    public ILocalizationManager getLocalizationManager()
    {return sLocalizationManager;}

    /**
     * Set localization manager
     */
    public void setLocalizationManager(ILocalizationManager localizationManager){
        sLocalizationManager = localizationManager;
    }

    public IMediaLoader getMediaLoader(){
        return sMediaLoader;
    }

    /**
     * Set media loader
     */
    public void setMediaLoader(IMediaLoader mediaLoader){
        sMediaLoader = mediaLoader;
    }

    public IParserManager getParserManager(){
        return sParserManager;
    }

    /**
     * Set parser manager
     */
    public void setParserManager(IParserManager parserManager){
        sParserManager = parserManager;
    }

    public IPopupManager getPopupManager(){
        return sPopupManager;
    }

    /**
     * Set popup manager
     */
    public void setPopupManager(IPopupManager popupManager){
        sPopupManager = popupManager;
    }

    public ISharingManager getSharingManager(){
        return sSharingManager;
    }

    /**
     * Set sharing manager
     */
    public void setSharingManager(ISharingManager sharingManager){
        sSharingManager = sharingManager;
    }

    public IStylingManager getStylingManager(){
        return sStylingManager;
    }

    /**
     * Set styling manager
     */
    public void setStylingManager(IStylingManager stylingManager){
        sStylingManager = stylingManager;
    }

    public IPathManager getPathManager(){
        return sPathManager;
    }

    /**
     * Set path manager
     */
    public void setPathManager(IPathManager pathManager){
        sPathManager = pathManager;
    }

    public ICourierManager getCourierManager(){
        return sCourierManager;
    }

    /**
     * Set courier manager
     */
    public void setCourierManager(ICourierManager courierManager){
        sCourierManager = courierManager;
    }

    public IAutoCleaner getAutoCleaner(){
        return sAutoCleaner;
    }

    public void setAutoCleaner(IAutoCleaner autoCleaner){
        // Setting null makes completeInitialization report success itself instead of waiting for a
        // cleanup.
        sAutoCleaner = autoCleaner;
    }

    public boolean getUseSingleReaderInstance()
    {
        return mUseSingleReaderInstance;
    }

    public void setUseSingleReaderInstance(boolean bUse)
    {
        mUseSingleReaderInstance = bUse;
    }


    public void loadActivity(AppCompatActivity activity, Class classToLoad)
    {
        // A request code of -1 means the activity is started plainly, without expecting a result.
        loadActivity(activity, classToLoad, -1);
    }

    public void addFragToReference(Fragment f){

        try {
            // Duplicates are found by object identity over the whole list. Entries whose fragment
            // has been collected stay in the list and simply compare as null.
            if(fragList != null) {
                boolean add = true;
                for (WeakReference<Fragment> ref : fragList) {
                    Fragment fIn = ref.get();
                    if (fIn == f) add = false;
                }

                if (add) {
                    fragList.add(new WeakReference<>(f));
                }
            }
        }
        catch (Throwable e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadActivity(AppCompatActivity activity, Class classToLoad, int requestCode)
    {
        try {
            loadActivity(activity, classToLoad, requestCode, null);
        }
        catch (Throwable e ){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadActivity(AppCompatActivity activity, Class classToLoad, Bundle bundle)
    {
        try {
            loadActivity(activity, classToLoad, -1, bundle);
        }
        catch (Throwable e ){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }

    }

    public void loadActivity(AppCompatActivity activity, Class classToLoad, int requestCode, Bundle bundle)
    {
        try {
            Intent i = new Intent(activity, classToLoad);
            // Extras are copied only when a bundle is given. Any other request code uses
            // startActivityForResult, so the result returns to the calling activity's
            // onActivityResult.
            if(bundle != null) i.putExtras(bundle);

            if (requestCode != -1)
                activity.startActivityForResult(i, requestCode);
            else
                activity.startActivity(i);
        }
        catch (Throwable e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    /**
     * Loads the reader for the given edition
     * @param context the context this is called from
     * @param activity the Activity this is called from
     * @param fragmentManager the fragment manager to use, may be null
     * @param edition the edition to open
     * @param options the content options needed to handle the reader load correctly
     * @param readerLoadListener the ReaderLoadListener to notify
     */
    public void loadReader(Context context, AppCompatActivity activity, FragmentManager fragmentManager, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {

        // A null options object makes the call do nothing at all; the listener is not notified.
        if(options != null) {
            try {
                sReaderLoadListener = readerLoadListener;
                // The stored listener is updated before the edition check. A null edition
                // therefore still replaces the previous listener, and it then receives an
                // INVALID_EDITION failure.
                if (edition != null){
                    // open the reader if we have the edition to open otherwise return failure
                    sReaderLoader.loadEdition(context, activity, fragmentManager, edition, options, readerLoadListener);
                } else {
                    if (readerLoadListener != null) {
                        // return failure
                        readerLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                    }
                }
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                reportError(contentException);
            }
        }
    }

    public void loadReader(Context context, AppCompatActivity activity, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        try {
            // This overload passes a null fragment manager, leaving the loader to manage without
            // one.
            loadReader(context, activity,null, edition, options, readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, AppCompatActivity activity, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        try {
            // A default ContentOptions is created here, so this path never hits the options null
            // check.
            loadReader(context, activity, edition, new ContentOptions(), readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        try {
            // The activity is passed as null, so the loader gets only the context.
            loadReader(context, null, edition, options, readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, null, edition, readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, JSONObject editionJson, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if(options != null) {
            try {
                sReaderLoadListener = readerLoadListener;
                // The JSON object goes to the loader unchanged; it is not checked here.
                sReaderLoader.loadJson(context, editionJson, options, readerLoadListener);
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                reportError(contentException);
            }
        }
    }

    public void loadReader(Context context, JSONObject editionJson, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, editionJson, new ContentOptions(), readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, String editionId, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if(options != null) {
            try {
                sReaderLoadListener = readerLoadListener;
                // The edition id is not checked here, and a null or unknown id is handled by the
                // loader.
                sReaderLoader.loadEdition(context, editionId, options, readerLoadListener);
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                reportError(contentException);
            }
        }
    }

    public void loadReader(Context context, String editionId, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, editionId, new ContentOptions(), readerLoadListener);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public void loadReader(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if(options != null) {
            try {
                sReaderLoadListener = readerLoadListener;
                // Unlike the other variants, page id loading has no overload that supplies default
                // options, so callers must pass their own.
                sReaderLoader.loadPageIds(context, pageIds, options, readerLoadListener);
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                reportError(contentException);
            }
        }
    }

    public Activity getParent() {
        // This holds the first ReaderContainerActivity created while none was open, as kept by the
        // lifecycle callbacks; it is null when no container is alive.
        return mParent;
    }

    public void setParent(Activity parent) {
        this.mParent = parent;
    }

    public String getBroadcastKillActivityAction(){
        // For a package named a.b the action is "a.b.killreader". Before init sets PACKAGE_NAME,
        // it becomes "null.killreader".
        return PACKAGE_NAME + ".killreader";
    }

    public void killReader(AppCompatActivity activity){
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getBroadcastKillActivityAction());
            // The broadcast goes through LocalBroadcastManager, so it reaches only receivers
            // registered in this process with that same manager for this action. With none
            // registered, nothing happens.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
        }
        catch (Throwable e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    public static void reportError(ContentException e)
    {
        try
        {
            // The stack trace is always printed. Forwarding as a THROWN_ERROR action happens only
            // once the instance and an action manager exist, so errors early in initManagers are
            // only printed.
            e.printStackTrace();

            if (sInstance != null && sInstance.getActionManager() != null)
            {
                Action thrownException = new Action(
                        Action.ActionName.THROWN_ERROR,
                        TAG
                );
                thrownException.addParam(Action.ActionParam.EXCEPTION, e);

                sInstance.getActionManager().notify(thrownException);
            }
        }
        catch(Throwable ex)
        {
            // Failures while reporting are swallowed so that reportError, which is called from
            // every catch block, can never throw itself.
            ex.printStackTrace();
        }
    }

    protected void onCacheCheckFailed(final StartupListener listener)
    {
        // The cleanup runs as a named task on PSThreadManager. The listener passed in is the
        // checker from continueInit, which goes on to start the API key download.
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Holds the verdicts of completed cleanups; its size reaching 2 is the only
                // completion signal, so adding a third cleanup means changing both checks to 3.
                final List<Boolean> verdicts = new ArrayList<>();
                // Both cleanups are started back to back without waiting, and either callback may
                // arrive first.
                sContentManager.dbCleanup(
                        success -> {
                            try {
                                verdicts.add(success);

                                // Both dbCleanup callbacks add to the same list, so the marker
                                // file is rewritten and the listener notified only when the second
                                // of the two finishes, whichever order they complete in. The
                                // verdict passed on is true only if both cleanups succeeded.
                                if (verdicts.size() == 2) {
                                    //Done
                                    writeCacheCheckFile(getCacheCheckFile());
                                    // Example: the content cleanup reports true and the cache
                                    // cleanup false, giving verdicts [true, false]. The listener
                                    // then receives false, and the checker cancels start-up with
                                    // the generic error.
                                    listener.startupVerdict(!verdicts.contains(false));
                                    // The flag is cleared only after the listener has run, and the
                                    // marker is rewritten first. A failed cleanup still leaves the
                                    // marker in place, so the next start does not repeat the
                                    // cleanup.
                                    sInstance.mCacheCheckFailed = false;
                                }
                            } catch (Throwable e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                reportError(contentException);
                            }
                        }
                );

                // This callback mirrors the one above; the list size, not which manager answers,
                // decides when to finish.
                sCacheManager.dbCleanup(
                        success -> {
                            try {
                                verdicts.add(success);

                                if (verdicts.size() == 2) {
                                    //Done
                                    writeCacheCheckFile(getCacheCheckFile());
                                    listener.startupVerdict(!verdicts.contains(false));
                                    sInstance.mCacheCheckFailed = false;
                                }
                            } catch (Throwable e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                reportError(contentException);
                            }
                        }
                );
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                reportError(contentException);
            }
        }, "onCacheCheckFailed");
    }

    private void writeCacheCheckFile(final File file)
    {
        try
        {
            // Only the file's existence is ever checked; its text is never read back. A write
            // failure is reported and does not interrupt the caller, and the next start then finds
            // the file missing and runs the cleanups again.
            FileUtils.writeStringToFile(file, "psReaderCache", Charset.defaultCharset());
        }
        catch(Throwable e)
        {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            reportError(contentException);
        }
    }

    private File getCacheCheckFile() throws IOException
    {
        //marker file inside the app cache dir
        return new File(mApplication.getCacheDir().getCanonicalPath() + "/psReaderCacheCheck");
    }

    public boolean isRightToLeftMode(){
        // Delegates to the shared config manager. Before init, or after cancellation,
        // sConfigManager is null and the call throws NullPointerException.
        return sConfigManager.isRightToLeft();
    }

    public void setRightToLeftMode(boolean rightToLeftMode){
        sConfigManager.setIsRightToLeft(rightToLeftMode);
    }

    public void setAllowScreenshots(boolean show){
        // The flag is stored in the config manager; this class does not apply it to any window
        // itself.
        sConfigManager.setAllowScreenshots(show);
    }

    public boolean allowScreenshots(){
        return sConfigManager.allowScreenshots();
    }

    public boolean getUsePageDisplayName(){
        // Returns the config manager's value; before init this throws NullPointerException like
        // the other config accessors.
        return sConfigManager.getUsePageDisplayName();
    }

    public boolean getUseSectionPageNumbering(){
        return sConfigManager.getUseSectionPageNumbering();
    }

    /*
    *********************************
    Utility functions
    *********************************
    */
    public void destroy(){
        // Tear-down reuses cancelInitialization with no listener. All shared managers and the
        // instance are cleared, and the generic init problem toast is shown as part of that path.
        cancelInitialization(mApplication, R.string.error_initproblem, null);
    }
}
