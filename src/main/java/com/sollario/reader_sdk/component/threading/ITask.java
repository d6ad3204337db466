package com.sollario.reader_sdk.component.threading;

/**
 * A unit of reader work that can be stopped (PSThreadManager.cancelTask).
 */
public interface ITask extends Runnable {
    /**
     * PSThreadManager.cancelTask only calls this; it does not take the task out of its executor.
     */
    void cancel();
}
