package com.sollario.reader_sdk.component.action;

/**
 * An observer of reader actions; returns true when it handled the action.
 */
public interface IActionListener {
    /**
     * PSActionManager ignores the result; later observers get the action anyway.
     */
    boolean handleAction(Action action);
}
