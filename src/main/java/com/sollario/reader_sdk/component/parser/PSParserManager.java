/*
 * Calls the parser directly, then reports the outcome twice: as the return value, and through the
 * listener when one is given. Any missing parser or data, a null result, or any thrown error all
 * count as a parse failure.
 */
package com.sollario.reader_sdk.component.parser;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Runs parsers on the calling thread; a parse failure is reported as PARSE_FAILED.
 */
public class PSParserManager implements IParserManager {

    private static final String TAG = "PS_" + PSParserManager.class.getSimpleName();

    @Override
    public Object parse(BasicParser parser, String data, IContentManager.IContentListener<Object> listener) {
        Object result = null;
        ContentException failure = null;
        try {
            // A null parser or null data skips parsing, leaving result null and so turning into a
            // failure below.
            if (parser != null && data != null) {
                result = parser.parse(data);
            }
            // A null result fails without reaching the error reporter; only thrown errors are
            // reported.
            if (result == null) {
                failure = new ContentException(ContentException.Reason.PARSE_FAILED, TAG);
            }
        } catch (Throwable e) {
            // Catching Throwable turns errors as well as exceptions into PARSE_FAILED, and result
            // stays null.
            failure = new ContentException(ContentException.Reason.PARSE_FAILED, TAG, e);
            ReaderManager.reportError(failure);
        }
        // The listener runs on the calling thread, exactly once: deliverContent on success, failed
        // otherwise.
        if (listener != null) {
            if (failure == null) {
                listener.deliverContent(result);
            } else {
                listener.failed(failure);
            }
        }
        return result;
    }
}
