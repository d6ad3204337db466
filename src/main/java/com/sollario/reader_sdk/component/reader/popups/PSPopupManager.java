/*
 * Sets up a popup manager that, on construction, fetches the shared ReaderManager instance and
 * reports any failure instead of throwing.
 */
package com.sollario.reader_sdk.component.reader.popups;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class PSPopupManager implements IPopupManager {
    private static final String TAG = "PS_" + PSPopupManager.class.getSimpleName();
    private IContentManager mContentManager;
    private ReaderManager mReaderManager;
    private IActionListener mActionListener;

    public PSPopupManager() {
        try {
            // If getInstance throws, mReaderManager stays null and construction still succeeds.
            mReaderManager = ReaderManager.getInstance();
        } catch (Throwable e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.reportError(ex);
        }
    }

}
