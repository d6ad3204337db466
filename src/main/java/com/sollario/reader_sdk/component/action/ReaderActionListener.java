package com.sollario.reader_sdk.component.action;

/**
 * An action observer that also adds its own state (e.g. the current page) to each action before
 * the action is handed to the observers.
 */
public interface ReaderActionListener extends IActionListener {
    /**
     * Called on the main thread for each action, before any observer's handleAction.
     */
    void addParams(Action action);
}
