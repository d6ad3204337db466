package com.sollario.reader_sdk.component.action;

import android.content.Context;

/**
 * Hands reader actions to the observers that are registered and enabled.
 */
public interface IActionManager {
    void notify(Action action);
    void handleNotSupported(Context context, Action action);
    void addObserver(IActionListener observer);
    void removeObserver(IActionListener observer);
    /**
     * Disabled observers stay registered but get no actions until enabled again.
     */
    void enableObserver(IActionListener observer);
    void disableObserver(IActionListener observer);
}
