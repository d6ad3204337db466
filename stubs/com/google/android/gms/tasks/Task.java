// Stands in for play-services-tasks' Task: the served 18.x needs play-services-basement 17+, which clashes
// with the 8.4.0 Google Analytics v4 needs. A finished task that tells a listener at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // Failure throws IllegalStateException here, RuntimeExecutionException in
            // play-services-tasks.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
