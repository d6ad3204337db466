/*
 * Base for the SDK's fragments: it inflates the layout a subclass names, checks that ReaderManager
 * is running before finishing creation and resume, and routes errors to ReaderManager.reportError.
 * On onCreate, and again on every onResume, it calls checkReaderManagerAlive. The verdict callback
 * stores the singleton in mReaderManager only when it is alive, then runs doPostOnCreate
 * (arguments and fonts) or doOnPostResume (setupComponents) whatever the verdict. The class also
 * owns two handlers, a first-load flag that is saved with instance state and reset on stop, and
 * the usable() checks that guard access to the activity.
 */
package com.sollario.reader_sdk.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * A general fragment providing necessary functionality.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "PS_" + BaseFragment.class.getSimpleName();

    protected ViewGroup mRootView;
    protected ViewGroup mParentContainer;
    /**
     * mHandler uses the looper of the thread running onCreate, while mUIHandler is always bound to
     * the main looper. Both are set to null in onDestroy.
     */
    protected Handler mHandler, mUIHandler;

    protected Typeface mPrimaryFont;
    protected Typeface mSecondaryFont;

    /**
     * Starts true, is written to saved state under "firstload" and read back in
     * onViewStateRestored, and resetFirstLoad sets it true again on every onStop.
     */
    protected boolean mIsFirstLoad;

    /**
     * Null until a verdict reports the reader manager alive, and kept from an earlier alive
     * verdict if a later one is negative.
     */
    public ReaderManager mReaderManager;

    /**
     * Set only after setupViews completes without throwing, and cleared in onDestroyView.
     */
    protected boolean mOnCreateViewCalled;

    /*
     * **********************************************************************************************
     * Lifecycle
     ************************************************************************************************
     */

    public BaseFragment() {
        mIsFirstLoad = true;
        mOnCreateViewCalled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the listener is called synchronously, doPostOnCreate runs before the handlers below
        // exist and before super.onCreate.
        try {
            if (getActivity() != null && getActivity().getApplication() != null) {
                ReaderManager.checkReaderManagerAlive(getActivity().getApplication(), new ReaderManager.StartupListener() {
                    @Override
                    public void startupVerdict(boolean isAlive) {
                        try {
                            if (isAlive) {
                                mReaderManager = ReaderManager.getInstance();
                            }
                            doPostOnCreate(isAlive);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }
                });
            } else {
                // Without an activity or application the check is skipped, so doPostOnCreate never
                // runs and the arguments are not read.
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(new Exception("InternalError - Activity or application is null in onCreate of " + getClass().getSimpleName()));
                ReaderManager.reportError(exception);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }

        mHandler = new Handler();
        mUIHandler = new Handler(Looper.getMainLooper());

        super.onCreate(savedInstanceState);
    }

    protected void doPostOnCreate(boolean isAlive) {
        try {
            // Runs even for a negative verdict. setupArguments comes first so the arguments are
            // read even when mReaderManager is null; the font lookups then throw, and the
            // exception is reported.
            setupArguments(getArguments());
            mPrimaryFont = mReaderManager.getStylingManager().getPrimaryFont();
            mSecondaryFont = mReaderManager.getStylingManager().getSecondaryFont();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        mParentContainer = parentContainer;
        // With attachToRoot set to false, the container supplies only layout parameters, and the
        // fragment framework attaches the returned view itself.
        mRootView = (ViewGroup) inflater.inflate(getLayout(), mParentContainer, false);

        try {
            setupViews(mRootView);

            mOnCreateViewCalled = true;
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }

        return mRootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                // Bundle.getBoolean gives false when the key is absent, so a saved bundle without
                // "firstload" clears the flag.
                mIsFirstLoad = savedInstanceState.getBoolean("firstload");
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
    }

    @Override
    public void onResume() {
        try {
            if (getActivity() != null && getActivity().getApplication() != null) {
                // Repeated on every resume, so setupComponents and the subclass observer
                // registration run again each time the fragment resumes.
                ReaderManager.checkReaderManagerAlive(getActivity().getApplication(), new ReaderManager.StartupListener() {
                    @Override
                    public void startupVerdict(boolean isAlive) {
                        try {
                            if (isAlive) {
                                mReaderManager = ReaderManager.getInstance();
                            }
                            doOnPostResume(isAlive);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }
                });
            } else {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(new Exception("InternalError - Activity or application is null in onResume of " + getClass().getSimpleName()));
                ReaderManager.reportError(exception);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onResume();
    }

    /**
     * isAlive is not consulted here. Subclasses override this, call super first, and rely on
     * setupComponents having run before their own steps.
     */
    protected void doOnPostResume(boolean isAlive) {
        try {
            setupComponents();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onStop() {
        try {
            // Resetting on stop means the fragment counts as loading for the first time again when
            // it next starts.
            resetFirstLoad();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Unlike the other callbacks, this write is not wrapped in a try block.
        outstate.putBoolean("firstload", mIsFirstLoad);
    }

    @Override
    public void onDestroy() {
        // After this, getHandler and getUIHandler return null, so posts scheduled from late
        // callbacks must check for that.
        mHandler = null;
        mUIHandler = null;
        mRootView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOnCreateViewCalled = false;
    }

    /**
     * Layout resource to inflate as the root view.
     */
    public abstract int getLayout();

    /**
     * Obtain fragment arguments.
     *
     * @param arguments the fragment arguments, may be null
     */
    public void setupArguments(Bundle arguments) {
        //DO NOTHING UNLESS YOU HAVE ARGUMENTS
    }

    /**
     * Configure additional views to be used such as {@link RecyclerView}, {@link ListView} or similar.
     */
    public void setupViews(View v) {
        //DO NOTHING UNLESS THERE IS SOMETHING TO DO
    }

    /**
     * Setup of components should be handled here, such as setting up and activating {@link ListView} adapters,
     * close/open of database connections depending on lifecyle and components not supported from
     * main activity but rather required indepth to work with this view.
     */
    public void setupComponents() {
        //DO NOTHING UNLESS THERE IS SOMETHING TO DO
        //CHECK for getActivity()!=null etc.... as it may have been destroyed already
    }

    public void displayToast(String msg, int toastLength) {
        try {
            // Does nothing when the fragment is not usable or the message is null or empty.
            // toastLength is passed unchanged to PSUtils.
            if (!usable() || TextUtils.isEmpty(msg)) {
                return;
            }
            PSUtils.displayToast(getActivity(), msg, toastLength);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    public boolean isFirstLoad() {
        return mIsFirstLoad;
    }

    public void resetFirstLoad() {
        mIsFirstLoad = true;
    }

    public void displayToast(String msg) {
        displayToast(msg, Toast.LENGTH_SHORT);
    }

    public void displayUnknownErrorToast() {
        // The string is resolved before displayToast's usable() check, so the fragment must be
        // attached when this is called.
        displayToast(getString(R.string.error_unknown));
    }

    /*
     * **********************************************************************************************
     * UI
     ************************************************************************************************
     */

    public Handler getHandler() {
        return mHandler;
    }

    public Handler getUIHandler() {
        return mUIHandler;
    }

    /*
     * **********************************************************************************************
     * Handling
     ************************************************************************************************
     */

    /**
     * Make sure {@link Fragment} is added to an {@link Activity}, not being removed and its state not yet saved.
     *
     * @return false if fragment is not usable
     */
    public boolean usable() {
        // False before attach, after detach, during removal and once instance state has been
        // saved. For example, after onSaveInstanceState has run on the way to onStop, isStateSaved
        // makes this return false even though the activity still exists.
        return isAdded() && getActivity() != null && !isRemoving() && !isStateSaved();
    }

    @SuppressWarnings("unused")
    /**
     * Make sure {@link Fragment} is usable and resumed.
     *
     * @return false if fragment is not usable or not resumed
     */
    public boolean usableAndResumed() {
        // Adds isResumed on top of usable(), so a fragment that is attached but paused returns
        // false.
        return usable() && isResumed();
    }

    /**
     * Surface content exception to e.g. log, issue tracker etc.
     *
     * @param exception
     */
    public void onContentException(ContentException exception) {
        // The internal exception is reported in every build; logging and the toast below happen
        // only in debug builds.
        Throwable internalException = exception.getInternalException();
        if (internalException != null) {
            ContentException reportError = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            reportError.setInternalException(internalException);
            ReaderManager.reportError(reportError);
        }
        try {
            if (!PSUtils.isDebug()) {
                return;
            }

            ContentException.Reason reason = exception.getReason();
            // The internal exception's message is used only for reason EXCEPTION; otherwise, or
            // when that message is null, the reason name is used. Example: reason EXCEPTION,
            // source "Reader" and internal message "timeout" give "Source: Reader", a line
            // separator, then "timeout".
            String message = reason == ContentException.Reason.EXCEPTION && internalException != null ? internalException.getMessage() : null;
            if (message == null) {
                message = reason.name();
            }
            message = "Source: " + exception.getSource() + System.lineSeparator() + message;
            Log.w(TAG, message);

            if (internalException != null) {
                ContentException reportError = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                reportError.setInternalException(internalException);
                ReaderManager.reportError(reportError);
            }

            // The debug toast is shown only while the fragment is usable, so a detached fragment
            // only logs the message.
            if (usable())
                PSUtils.displayToast(getActivity(), message);
        } catch (Throwable t) {
            ContentException iException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            iException.setInternalException(t);
            ReaderManager.reportError(iException);
        }
    }
}
