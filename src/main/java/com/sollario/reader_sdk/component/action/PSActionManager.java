/*
 * Observers live in an insertion-ordered map from each listener to its enabled flag, and every
 * access synchronizes on that map. notify copies the enabled listeners out under the lock and
 * calls them after releasing it. Listeners can therefore add, remove or toggle observers while a
 * dispatch runs without changing the current pass. A call made on another thread is re-posted to
 * the UI thread through PSThreadManager, so delivery from there happens later.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the action observers (in the order they were added, each enabled or not) and hands every
 * action to the enabled ones on the main thread: first the ReaderActionListeners add their
 * parameters, then each observer handles it.
 */
public class PSActionManager implements IActionManager {

    private static final String TAG = "PS_" + PSActionManager.class.getSimpleName();

    /**
     * Maps each observer to its enabled flag. LinkedHashMap keeps the add order, which is also the
     * dispatch order. Putting an existing key again to toggle it does not move it in that order.
     */
    private final Map<IActionListener, Boolean> mObservers = new LinkedHashMap<>();

    @Override
    public void notify(final Action action) {
        // A null action is dropped without any log.
        if (action == null) {
            return;
        }
        // Off the main thread, the whole call is posted to the UI thread and this call returns
        // before any observer has run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PSThreadManager.getInstance().submitOnUiThread(() -> notify(action));
            return;
        }
        // Takes a snapshot of the enabled observers so the listeners can be called outside the
        // lock.
        List<IActionListener> enabled = new ArrayList<>();
        synchronized (mObservers) {
            for (Map.Entry<IActionListener, Boolean> entry : mObservers.entrySet()) {
                if (entry.getValue()) {
                    enabled.add(entry.getKey());
                }
            }
        }
        // Every parameter-adding pass finishes before any handleAction runs. Each observer
        // therefore sees the parameters of every enabled ReaderActionListener, including those
        // added to the map after it.
        for (IActionListener observer : enabled) {
            if (observer instanceof ReaderActionListener) {
                ((ReaderActionListener) observer).addParams(action);
            }
        }
        for (IActionListener observer : enabled) {
            // The boolean result is ignored, so each enabled observer gets the action even when an
            // earlier one has reported it handled.
            observer.handleAction(action);
        }
    }

    @Override
    public void handleNotSupported(Context context, Action action) {
        Log.w(TAG, "action not supported: " + action);
        // The warning is always logged. The toast is shown only when a context is given.
        if (context != null) {
            PSUtils.displayToast(context, context.getString(R.string.error_actionnotsupported));
        }
    }

    @Override
    public void addObserver(IActionListener observer) {
        synchronized (mObservers) {
            // Null and already-registered observers are ignored. Re-adding a disabled observer
            // leaves it disabled.
            if (observer != null && !mObservers.containsKey(observer)) {
                mObservers.put(observer, true);
            }
        }
    }

    @Override
    public void removeObserver(IActionListener observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    @Override
    public void enableObserver(IActionListener observer) {
        synchronized (mObservers) {
            // Unknown observers are ignored here rather than added.
            if (mObservers.containsKey(observer)) {
                mObservers.put(observer, true);
            }
        }
    }

    @Override
    public void disableObserver(IActionListener observer) {
        synchronized (mObservers) {
            if (mObservers.containsKey(observer)) {
                mObservers.put(observer, false);
            }
        }
    }
}
