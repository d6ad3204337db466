/*
 * Carries a Reason code with an optional message, source and wrapped throwable. Every public
 * constructor delegates to one private constructor. The message falls back to the reason's name,
 * getMessage appends the wrapped exception's message, and getCause exposes the wrapped exception
 * so stack traces show it.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * An error of the reader SDK: why it happened (Reason), where (source, usually the class TAG),
 * and the exception underneath, if any.
 */
public class ContentException extends Exception {

    public enum Reason {
        EXCEPTION,
        CACHE_ERROR,
        FILE_NOT_FOUND,
        INVALID_EDITION,
        INVALID_PAGES,
        INVALID_ARTICLES,
        INVALID_URL,
        ZIP_ERROR,
        PARSE_FAILED,
        CONNECTION_ERROR,
        INVALID_IMAGE,
        MISSING_CACHE,
        DECRYPTION_FAILED,
        CANT_RECOVER,
        UNKNOWN
    }

    private final Reason mReason;
    private final String mSource;
    /**
     * Not final, because setInternalException can attach the underlying exception after
     * construction.
     */
    private Throwable mInternalException;

    public ContentException(Reason reason) {
        this(reason, null, null, null);
    }

    public ContentException(Reason reason, String source) {
        this(reason, null, source, null);
    }

    public ContentException(Reason reason, String source, Throwable internalException) {
        this(reason, null, source, internalException);
    }

    public ContentException(Reason reason, String message, String source) {
        this(reason, message, source, null);
    }

    /**
     * With no message, the Throwable message is the reason name, e.g. "PARSE_FAILED", or "null"
     * when the reason is null too.
     */
    private ContentException(Reason reason, String message, String source, Throwable internalException) {
        super(message != null ? message : String.valueOf(reason));
        mReason = reason;
        mSource = source;
        mInternalException = internalException;
    }

    public Reason getReason() {
        return mReason;
    }

    public String getSource() {
        return mSource;
    }

    public Throwable getInternalException() {
        return mInternalException;
    }

    public void setInternalException(Throwable internalException) {
        mInternalException = internalException;
    }

    /** The internal exception, so stack traces show it. */
    @Override
    public synchronized Throwable getCause() {
        // A self-reference is hidden so that a cause chain cannot loop back on itself.
        return mInternalException != this ? mInternalException : null;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Example: reason ZIP_ERROR wrapping an IOException "bad entry" gives "ZIP_ERROR: bad
        // entry"; a wrapped exception with no message adds nothing.
        if (mInternalException != null && mInternalException.getMessage() != null) {
            message += ": " + mInternalException.getMessage();
        }
        return message;
    }
}
