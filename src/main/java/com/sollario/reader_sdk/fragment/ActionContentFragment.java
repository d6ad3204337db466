/*
 * Connects a content fragment to the reader's action manager as an observer and answers actions
 * posted to it. The fragment adds itself in setupComponents, which the base class runs after each
 * resume once the reader manager check has reported. It enables or disables itself as its
 * visibility changes and on pause, and removes itself in onDestroy. handleAction claims only
 * NOT_SUPPORTED actions, and only while the fragment is usable, passing them on with the hosting
 * activity. Failures in the observer calls and in action handling are wrapped in a
 * ContentException and reported through ReaderManager instead of being thrown.
 */
package com.sollario.reader_sdk.fragment;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * An extended fragment capable of handling content of a certain type.
 *
 * @param <T> type of the content to be handled
 */
public abstract class ActionContentFragment<T extends IContent> extends BaseContentFragment<T> implements IActionListener {

    private static final String TAG = ActionContentFragment.class.getSimpleName();

    /**
     * Returns true only for a NOT_SUPPORTED action while usable() holds. A null action, any other
     * name and any caught exception all give false. A non-null action with a null name makes the
     * switch throw, which is caught and also gives false.
     */
    @Override
    public boolean handleAction(Action action) {
        try {
            if (action != null) {
                Action.ActionName name = action.getName();

                switch (name) {

                    case NOT_SUPPORTED:

                        // The usability result serves as both the guard for getActivity() in the
                        // call below and the return value, so an unusable fragment reports the
                        // action as not handled.
                        boolean handled = usable();

                        if (handled) {
                            mReaderManager.getActionManager().handleNotSupported(getActivity(), action);
                        }
                        return handled;
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return false;
    }

    @Override
    protected void doOnPostResume(boolean isAlive) {
        // The super call runs setupComponents, which adds this observer, so the enable or disable
        // below acts on an observer that has already been added.
        super.doOnPostResume(isAlive);
        try {
            // Registration in setupComponents adds the observer; resume only re-enables it,
            // pairing with the disable in onPause, and only while the page is the visible one.
            IActionManager actionManager = mReaderManager.getActionManager();
            if (actionManager != null) {
                if (getUserVisibleHint()) {
                    actionManager.enableObserver(this);
                } else {
                    actionManager.disableObserver(this);
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onPause() {
        // The observer is disabled before super.onPause so no action reaches this fragment while
        // it is pausing.
        try {
            IActionManager actionManager = mReaderManager.getActionManager();
            if (actionManager != null)
                actionManager.disableObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onPause();
    }

    @Override
    public void setupComponents() {
        // Reached from doOnPostResume, so addObserver is called on every resume and not just the
        // first.
        super.setupComponents();
        try {
            IActionManager actionManager = mReaderManager.getActionManager();
            if (actionManager != null)
                actionManager.addObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed before super.onDestroy, where BaseContentFragment clears the
        // content fields that action handling could otherwise read.
        try {
            IActionManager actionManager = mReaderManager.getActionManager();
            if (actionManager != null)
                actionManager.removeObserver(this);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // mReaderManager is set only by the reader manager check in onCreate and onResume. If this
        // runs before that, the dereference throws and is reported, and the observer state is
        // settled by the next doOnPostResume.
        super.setUserVisibleHint(visible);
        try {
            IActionManager actionManager = mReaderManager.getActionManager();
            if (actionManager != null) {
                if (visible) {
                    actionManager.enableObserver(this);
                } else {
                    actionManager.disableObserver(this);
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }
}
