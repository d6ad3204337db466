/*
 * Common activity lifecycle for the reader screens. onCreate sets the layout and then asks
 * ReaderManager whether it is alive. When it is, the callback caches the manager and fonts and may
 * register a local receiver that finishes the activity on the manager's kill action. It then runs
 * doPostOnCreate, which calls setupComponents, setupArguments and setupViews, and calls
 * loadContent unless manual loading was requested. The shared LoadingCallback routes load results
 * to overridable hooks. Errors from most steps funnel into onContentException, which only logs,
 * reports and toasts in debug builds.
 */
package com.sollario.reader_sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Parent activity
 * Handles setup and tear down of basic components
 */
public abstract class BaseActivity extends AppCompatActivity {

    //Vars
    private final static String TAG = "PS_"+ BaseActivity.class.getSimpleName(); //Logging

    //View
    private View mProgressBarContainer;
    private ProgressBar mProgressBar;

    //Content Vars
    protected View mContentView;
    /**
     * Set from the "arg_manual_load" extra in setupArguments and read later in doPostOnCreate.
     * When true, the subclass must call loadContent itself.
     */
    private boolean mManualLoad;
    /**
     * Stays true until the first successful load callback, which lets onFirstLoad fire once per
     * instance.
     */
    protected boolean mFirstLoad = true;
    protected LoadingCallback mContentLoadCallback;

    //States
    protected boolean mIsResumed;
    protected boolean mIsStarted;
    protected boolean mWasKilled;
    /**
     * Taken from the "arg_loadedFromReader" extra; false when the extra is absent.
     */
    protected boolean mWasLoadedFromReader;

    //BRoadcastReceiver
    protected BroadcastReceiver mBroadcastReceiver;
    /**
     * Null until the alive check reports true. Code that uses it, such as the broadcast handler,
     * relies on the surrounding try/catch when it is still null.
     */
    protected ReaderManager mReaderManager;
    protected Handler mUiHandler;
    protected Typeface mPrimaryFont;
    protected Typeface mSecondaryFont;

    //Lifecycle functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try  {
            //Set Layout and retrieve references to views
            setContentView(getLayout());

            // Handler() binds to the looper of the calling thread, here the main thread in
            // onCreate.
            mUiHandler = new Handler();
            //Setup BroadcastReceiver for listening for "kill activities" command
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastMessageReceived(context, intent);
                }
            };
            // doPostOnCreate runs from this callback whether or not the manager is alive. When
            // isAlive is false, subclass setup sees a null mReaderManager and default fonts.
            ReaderManager.checkReaderManagerAlive(getApplication(),isAlive -> {
                try {
                    if(isAlive)
                    {
                        mReaderManager = ReaderManager.getInstance();
                        // registered once the manager (which names the kill action) is known
                        if (canBroadcastKillActivity())
                            setupBroadcastActivityKillReceiver();
                        mPrimaryFont = mReaderManager.getStylingManager().getPrimaryFont();
                        mSecondaryFont = mReaderManager.getStylingManager().getSecondaryFont();
                    }
                    doPostOnCreate(isAlive);
                }catch (Throwable e)
                {
                    // Failures inside the callback are only printed and do not reach
                    // onContentException.
                    e.printStackTrace();
                }
            });
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * setupArguments must run before the mManualLoad check, and setupViews before loadContent, so
     * loading sees the intent extras and the found views.
     */
    protected void doPostOnCreate(boolean isAlive)
    {
        try  {
            //Setup components
            setupComponents();

            //Setup extras
            setupArguments();

            // Setup views and UI
            setupViews();

            //Load Content
            if (!mManualLoad)
                loadContent();
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    protected void onResume() {
        // The manager reference is refreshed on each resume before the doPostOnResume hook runs.
        ReaderManager.checkReaderManagerAlive(getApplication(),isAlive -> {
            try {
                if(isAlive)
                    mReaderManager = ReaderManager.getInstance();
                doPostOnResume(isAlive);
            }catch (Throwable e)
            {
                e.printStackTrace();
            }
        });

        super.onResume();
        mIsResumed = true;
    }

    /**
     * Empty hook for subclasses; isAlive reports the result of the resume-time check.
     */
    protected void doPostOnResume(boolean isAlive){}

    @Override
    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStarted = true;
    }


    @Override
    protected void onStop() {
        mIsStarted = false;
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        //Unregister BroadcastReceiver
        try {
            // Called even if the receiver was never registered; any exception raised here goes to
            // onContentException before super.onDestroy runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        //Perform Super
        super.onDestroy();
    }

    public abstract int getLayout();

    protected void setupBroadcastActivityKillReceiver() {
        try {
            //Create Filter
            IntentFilter filter = new IntentFilter();
            // The action name comes from the manager, so this must only run once mReaderManager is
            // set, as it is in the alive branch.
            filter.addAction(mReaderManager.getBroadcastKillActivityAction());
            //Register BroadcastReceiver
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    //Overridden functions
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //Public functions
    public void onContentException(Throwable e) {
        onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
    }

    /**
     * Outside debug builds this method does nothing.
     */
    public void onContentException(ContentException e) {
        Throwable throwable = e.getInternalException();
        try {
            if (PSUtils.isDebug()) {
                //Create message
                String error;
                ContentException.Reason reason = e.getReason();
                // The message is chosen in this order: the wrapped throwable's message for
                // EXCEPTION with a cause, else the exception's own message, else the reason name.
                // For example, a cause with message "x" gives "Source: <source>", a line
                // separator, then "x".
                if (reason == ContentException.Reason.EXCEPTION && throwable != null)
                    error = throwable.getMessage();
                else if (e.getMessage() != null)
                    error = e.getMessage();
                else
                    error = reason.name();

                String message = "Source: " + e.getSource() + System.lineSeparator() + error;

                //Print message
                Log.w(TAG, message);

                //Handle error
                if (throwable != null) {
                    // Only errors with a wrapped cause are forwarded, rewrapped with this class as
                    // the source.
                    ContentException newException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    newException.setInternalException(throwable);
                    ReaderManager.reportError(newException);
                }

                //Display
                PSUtils.displayToast(this, message);
            }
        } catch (Throwable subThrowable) {
            // A failure while logging or toasting is reported once and not rethrown.
            ContentException newException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            newException.setInternalException(subThrowable);
            ReaderManager.reportError(newException);
        }
    }

    public void setupArguments() {
        try {
            //Retrieve Extras from Bundle
            Intent i = this.getIntent();

            // getExtras is null when the intent carries no extras; the flags then keep their
            // defaults.
            if (i != null && i.getExtras() != null) {
                Bundle extras = i.getExtras();

                //Loaded from Reader
                mWasLoadedFromReader = extras.getBoolean("arg_loadedFromReader", false);
                mManualLoad = extras.getBoolean("arg_manual_load", false);
            }
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void setupComponents() {
        try {


            // Created only when unset, so a subclass may install its own callback before this
            // runs.
            if (mContentLoadCallback == null) {
                mContentLoadCallback = new LoadingCallback() {
                    @Override
                    public void loaded(boolean updated) {
                        onContentLoaded();

                        // onContentLoaded always runs first, then onContentUpdated only when
                        // updated is true, then onFirstLoad on the first load only.
                        if (updated) {
                            onContentUpdated();
                        }

                        if (mFirstLoad) {
                            onFirstLoad();
                            mFirstLoad = false;
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        onContentException(exception);
                    }
                };
            }
        } catch (Throwable e) {
            onContentException(e);
        }
    }

    public void setupViews() {
        try {
            //Setup Views
            mContentView = findViewById(R.id.contentView);
            mProgressBar = findViewById(R.id.progressBar);
            mProgressBarContainer = findViewById(R.id.progressBarContainer);
            if(mProgressBarContainer != null){
                // Consumes every touch so the overlay blocks input to the views beneath it while
                // visible.
                mProgressBarContainer.setOnTouchListener((v, event) -> true);
            }
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void loadContent() {
        //Subclasses to override
    }

    protected void showProgressBar() {
        try {
            if (mProgressBarContainer != null) {
                // Posting to the view lets this be called from a background thread; the change
                // applies on the view's thread.
                mProgressBarContainer.post(() -> mProgressBarContainer.setVisibility(View.VISIBLE));
            }
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void hideProgressBar(){
        try{
            if(mProgressBarContainer != null ){
                mProgressBarContainer.post(() -> mProgressBarContainer.setVisibility(View.GONE));
            }
        }catch (Throwable e){
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }
    public void onContentLoaded() {
        //Subclasses to override
    }

    public void onContentUpdated() {
        //Subclasses to override
    }

    public void onFirstLoad(){
        //Subclasses to override
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The toolbar up button behaves the same as back.
                case android.R.id.home:
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        // Reached only when the switch threw.
        return super.onOptionsItemSelected(item);
    }

    protected void onBroadcastMessageReceived(Context context, final Intent intent) {
        try {
            // Intents with a null or empty action are ignored; the kill action finishes the
            // activity.
            if (!TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals(mReaderManager.getBroadcastKillActivityAction())) {
                    finish();
                }
            }
        } catch (Throwable e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * The kill receiver stays unregistered unless a subclass returns true here.
     */
    protected boolean canBroadcastKillActivity() {
        return false;
    }
}
