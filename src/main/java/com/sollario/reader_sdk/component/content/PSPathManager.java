/*
 * Maps reader content to folders: a "psreader" folder under the app's files dir (persistent) or
 * cache dir (temporary), followed by publication and edition sub folders. A content dir already
 * stored on a collection or page takes precedence. Otherwise the collection's downloaded and
 * bookmarked flags choose the root. Every path returned ends in "/", so callers can append file
 * names directly.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.io.File;

/**
 * Persistent content under the app's files dir, temporary content under its cache dir, each
 * edition in publication/edition sub folders.
 */
public class PSPathManager implements IPathManager {

    private static final String ROOT = "psreader";

    private final Application mApplication;

    public PSPathManager(Application application) {
        mApplication = application;
    }

    @Override
    public String getPersistentCacheDir() {
        return dir(mApplication.getFilesDir());
    }

    @Override
    public String getTempCacheDir() {
        return dir(mApplication.getCacheDir());
    }

    @Override
    public String getTempDirFor(String publicationId, String editionGuid) {
        return getTempCacheDir() + sub(publicationId, editionGuid);
    }

    @Override
    public String getCurrentPathForContent(PageCollection collection) {
        String contentDir = collection.getContentDir();
        if (!TextUtils.isEmpty(contentDir)) {
            return contentDir.endsWith("/") ? contentDir : contentDir + "/";
        }
        // Persistent when the collection is downloaded or bookmarked; e.g. a downloaded collection
        // with publication "p1" and edition "e9" gives files/psreader/p1/e9/.
        return pathFor(collection, collection.isDownloaded() || collection.isBookmarked());
    }

    @Override
    public String getCurrentPathForContent(BaseReaderPage page) {
        String contentDir = page.getContentDir();
        if (!TextUtils.isEmpty(contentDir)) {
            return contentDir.endsWith("/") ? contentDir : contentDir + "/";
        }
        // A page carries no publication id here, so it lands in the "_" folder:
        // cache/psreader/_/<guid>/.
        return getTempCacheDir() + sub(null, page.getEditionGuid());
    }

    @Override
    public String getUpdatedPathForContent(PageCollection collection) {
        // Chooses the persistent root when the collection is not downloaded or is bookmarked, and
        // the temporary root otherwise.
        return pathFor(collection, !collection.isDownloaded() || collection.isBookmarked());
    }

    private String pathFor(PageCollection collection, boolean persistent) {
        return (persistent ? getPersistentCacheDir() : getTempCacheDir()) + sub(collection.getPublicationId(), collection.getEditionGuid());
    }

    private static String sub(String publicationId, String editionGuid) {
        // A null or empty publication id becomes "_", keeping two folder levels: sub(null, "e9")
        // gives "_/e9/".
        return (TextUtils.isEmpty(publicationId) ? "_" : publicationId) + "/" + editionGuid + "/";
    }

    private static String dir(File parent) {
        File dir = new File(parent, ROOT);
        // Runs on every lookup so the root exists before anything is written; the result is
        // ignored, since an existing folder also returns false.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
