package com.sollario.reader_sdk.component.automation;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * At start-up, deletes temporary content files not touched for DAYS days and removes the downloaded
 * editions last modified more than DAYS days ago, then lets the cache manager drop the records of
 * files that are gone; its answer is the start-up verdict.
 */
public class PSAutoCleanerAfterDays implements IAutoCleaner {

    private static final String TAG = "PS_" + PSAutoCleanerAfterDays.class.getSimpleName();
    public static final int DAYS = 30;

    private final ReaderManager mReaderManager;

    public PSAutoCleanerAfterDays(ReaderManager readerManager) {
        mReaderManager = readerManager;
    }

    @Override
    public void cleanUp(final ReaderManager.StartupListener listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                File tempDir = new File(mReaderManager.getPathManager().getTempCacheDir());
                // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, above Integer.MAX_VALUE, so the 24L
                // keeps the product in long arithmetic.
                long cutOff = System.currentTimeMillis() - DAYS * 24L * 60 * 60 * 1000;
                if (tempDir.isDirectory()) {
                    // Null extensions lists every file, and true walks subdirectories; only files
                    // are listed, so directories are left in place.
                    Collection<File> files = FileUtils.listFiles(tempDir, null, true);
                    for (File file : files) {
                        if (file.lastModified() < cutOff) {
                            FileUtils.deleteQuietly(file);
                        }
                    }
                }
                // The cache manager's dbCleanup gives the verdict, and runs only after the edition
                // pass.
                removeOldEditions(cutOff, () -> mReaderManager.getCacheManager().dbCleanup(listener));
            } catch (Throwable e) {
                // Any throwable up to here reports the error and, when there is a listener, gives
                // a failing verdict.
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                if (listener != null) {
                    listener.startupVerdict(false);
                }
            }
        }, "autoCleanUp");
    }

    /** Starts the removal of the downloaded editions last modified before cutOff, then runs next. */
    private void removeOldEditions(final long cutOff, final Runnable next) {
        mReaderManager.getContentManager().getEditionListFromDb(true, new IContentManager.IContentListListener<List<PageCollection>>() {
            @Override
            public void deliverContent(List<PageCollection> editions) {
                for (PageCollection edition : editions) {
                    if (edition.getLastModified() < cutOff) {
                        // Removal is started with no listener, and next does not wait for it.
                        mReaderManager.getEditionManager().remove(edition.getEditionGuid(), null);
                    }
                }
                next.run();
            }

            @Override
            public void failed(ContentException exception) {
                // A failed edition list still lets the database clean-up and verdict go ahead.
                next.run();
            }
        });
    }
}
