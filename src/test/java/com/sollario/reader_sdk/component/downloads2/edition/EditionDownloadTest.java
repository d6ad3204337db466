/*
 * Tests the edition download path against the test content server, driving the edition manager
 * through its public calls and waiting on its listener callbacks. A download is asked for with
 * get(), and the listener's progress states and final answer are recorded. The stored files are
 * then found through the cache manager's records keyed by page URL, and the edition is removed in
 * one of three ways: by guid, by object, or in bulk. The tests also check that the edition opens
 * offline and that a fresh init sweeps it away by age.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderServerTest;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** An edition zip from the content server downloaded, extracted, linked to its pages, then removed. */
@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest extends ReaderServerTest {

    private static final String GUID = "zip-edition";

    /**
     * Edition manager of the shared ReaderManager instance, fetched again before each test.
     */
    private IEditionManager mEditions;

    @Before
    public void setUp() throws Exception {
        mEditions = ReaderManager.getInstance().getEditionManager();
    }

    /** Records what a download listener is told. */
    static class Recorder implements IContentManager.IContentProgressListener {
        /**
         * Each entry is the state name and progress joined by a space, such as "EXTRACTING 54", so
         * a whole run compares as one string. The list is synchronized so appends made from any
         * thread are kept.
         */
        final List<String> states = Collections.synchronizedList(new ArrayList<>());
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void progressUpdate(String url, int progress, PSDownloadState state) {
            states.add(state + " " + progress);
        }

        @Override
        public void deliverContent(IContent content) {
            result.set(content);
        }

        @Override
        public void failed(ContentException exception) {
            result.set(exception);
        }
    }

    @Test
    public void editionIsDownloadedThroughItsStatesThenAnsweredFromDiskThenRemoved() {
        Recorder download = download();

        PageCollection edition = (PageCollection) download.result.get();
        assertEquals(GUID, edition.getEditionGuid());
        // Download reaches 50, extraction climbs to 75 in six steps, processing climbs to 95 in
        // five, and only SUCCESS reaches 100, so any change in step counts or weights changes this
        // string.
        assertEquals("[QUEUED 0, DOWNLOADING 50, EXTRACTING 54, EXTRACTING 58, EXTRACTING 62, EXTRACTING 66, EXTRACTING 70, "
                + "EXTRACTING 75, EXTRACTED 75, PROCESSING 79, PROCESSING 83, PROCESSING 87, PROCESSING 91, PROCESSING 95, "
                + "SUCCESS 100]", download.states.toString());
        assertTrue(mServer.requests().contains("GET /zips/zip-edition.zip"));
        assertTrue(mEditions.isDownloaded(edition));
        // the page's file from the zip is on disk, in the cache's records under the page's url
        File page = cachedFile("pages/zip-p1.pdf?lm=20251211120000");
        assertTrue(page + "", page.isFile());

        // asked again once COMPLETED: answered at once, nothing fetched
        Recorder again = new Recorder();
        mEditions.get(GUID, "demo-pub", again);
        waitFor(() -> again.result.get() != null);
        assertEquals(GUID, ((PageCollection) again.result.get()).getEditionGuid());
        // Exactly one zip request across both gets shows the second answer came from disk.
        assertEquals(1, mServer.requests().stream().filter(r -> r.startsWith("GET /zips/")).count());

        AtomicReference<Object> removed = new AtomicReference<>();
        mEditions.remove(GUID, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection content) {
                removed.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                removed.set(exception);
            }
        });
        // Waiting on a null state as well as the callback ensures the manager has forgotten the
        // edition before the file check below.
        waitFor(() -> removed.get() != null && mEditions.getState(GUID) == null);
        assertTrue(String.valueOf(removed.get()), removed.get() instanceof PageCollection);
        assertTrue(!page.exists());
    }

    @Test
    public void anEditionWhosePageImagesAreNotInItsZipSucceedsOnceEveryLookupIsAnswered() {
        // the zip holds only the pages' pdfs, and none of page 3 (the letters lm in its id): their jpg and xml
        // lookups fail, and count as done
        Recorder download = download("pdf-zip-edition");
        assertEquals("[QUEUED 0, DOWNLOADING 50, EXTRACTING 62, EXTRACTING 75, EXTRACTED 75, PROCESSING 77, PROCESSING 80, "
                + "PROCESSING 83, PROCESSING 86, PROCESSING 88, PROCESSING 91, PROCESSING 94, PROCESSING 97, SUCCESS 100]",
                download.states.toString());
        assertTrue(cachedFile("pages/pdfzip-p2.pdf?lm=20251211120000").isFile());
    }

    @Test
    public void removingAnEditionKeepsTheFilesOfItsBookmarkedPageAndAnswersOnce() {
        PageCollection edition = (PageCollection) download().result.get();
        AtomicReference<Object> bookmarked = new AtomicReference<>();
        // Bookmarks the first page, passing true as the bookmark state, and waits for the bookmark
        // manager's answer before the files are looked up.
        ReaderManager.getInstance().getBookmarkManager().toggleBookmark(edition.getPages().get(0), edition, true, new IContentManager.IContentListener<BaseReaderPage>() {
            @Override
            public void deliverContent(BaseReaderPage content) {
                bookmarked.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                bookmarked.set(exception);
            }
        });
        waitFor(() -> bookmarked.get() != null);
        File kept = cachedFile("pages/zip-p1.jpg?lm=20251211120000");
        File keptPdf = cachedFile("pages/zip-p1.pdf?lm=20251211120000");
        // loaded again (as a removal by guid loads it), the page keeps its bookmark and its file
        AtomicReference<Object> again = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getEdition(GUID, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection content) {
                again.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                again.set(exception);
            }
        });
        waitFor(() -> again.get() != null);
        BaseReaderPage page = ((PageCollection) again.get()).getPages().get(0);
        assertTrue(page.isBookmarked());
        // The reloaded page's path must be the same cached pdf file that removal is expected to
        // keep.
        assertEquals(keptPdf.getPath(), page.getFullPath());
        File removedPage = cachedFile("pages/zip-p2.pdf?lm=20251211120000");

        List<Object> answers = new CopyOnWriteArrayList<>();
        mEditions.remove(edition, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection content) {
                answers.add(content);
            }

            @Override
            public void failed(ContentException exception) {
                answers.add(exception);
            }
        });
        // Waits for the first answer, the cleared state and the unbookmarked page's file to be
        // gone, so that removal has fully run.
        waitFor(() -> !answers.isEmpty() && mEditions.getState(GUID) == null && !removedPage.exists());
        // Gives a second answer up to one second to arrive; the timeout here is expected, and the
        // assertion below fails if a duplicate was delivered.
        idleUntil(() -> answers.size() > 1, 1_000);
        assertEquals(String.valueOf(answers), 1, answers.size());
        assertTrue(kept + "", kept.isFile());
        assertTrue(keptPdf + "", keptPdf.isFile());
    }

    @Test
    public void aDownloadedEditionOpensOfflineFromItsFiles() {
        download();
        mServer.stop();
        // Setting the active network info to null makes the shadowed ConnectivityManager report
        // that there is no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ContentOptions options = new ContentOptions();
        options.cacheStrategy = ContentOptions.PREFER_CACHE;
        AtomicReference<Object> told = new AtomicReference<>();
        ReaderManager.getInstance().loadReader(RuntimeEnvironment.getApplication(), GUID, options, new ReaderLoadListener() {
            @Override
            public void loaded() {
                told.set(true);
            }

            @Override
            public void failed(ContentException exception) {
                told.set(exception);
            }
        });
        // loadReader may start the reader activity before calling back, so the wait ends on either
        // event. The activity must exist before loaded() can be expected.
        waitFor(() -> told.get() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNotNull(String.valueOf(told.get()), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Builds the started ReaderContainerActivity from its intent and runs it through setup,
        // which lets the reader finish loading and call loaded().
        Robolectric.buildActivity(ReaderContainerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> told.get() != null);
        assertEquals(Boolean.TRUE, told.get());
    }

    @Test
    public void removeAllDownloadedEditionsRemovesTheStoredOnes() {
        download();
        File page = cachedFile("pages/zip-p1.pdf?lm=20251211120000");
        AtomicReference<Object> removed = new AtomicReference<>();
        mEditions.removeAllDownloadedEditions(new IContentManager.IContentListListener<List<PageCollection>>() {
            @Override
            public void deliverContent(List<PageCollection> list) {
                removed.set(list);
            }

            @Override
            public void failed(ContentException exception) {
                removed.set(exception);
            }
        });
        waitFor(() -> removed.get() != null && !page.exists());
        // The list delivered is the set of editions removed; one download gives exactly one.
        assertEquals(1, ((List<?>) removed.get()).size());
        assertTrue(!page.exists());
    }

    @Test
    public void theNextStartRemovesEditionsOlderThanItsDays() {
        download();
        File page = cachedFile("pages/zip-p1.pdf?lm=20251211120000");
        assertTrue(page.isFile());
        // the edition was last modified on 2025-12-11: more than 30 days ago
        ReaderManager.getInstance().destroy();
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        // The third argument receives init's verdict. The test needs TRUE, and it needs the old
        // edition's page file to be deleted during this start.
        ReaderManager.init(RuntimeEnvironment.getApplication(), "reader-test-key", verdict::set);
        waitFor(() -> verdict.get() != null && !page.exists());
        assertEquals(Boolean.TRUE, verdict.get());
        assertTrue(!page.exists());
    }

    /** Downloads the edition; returns once it is COMPLETED, with the listener that asked for it. */
    private Recorder download() {
        return download(GUID);
    }

    private Recorder download(String guid) {
        Recorder download = new Recorder();
        mEditions.get(guid, "demo-pub", download);
        // Both conditions are required, so a delivered result alone does not end the wait before
        // the manager records COMPLETED.
        waitFor(() -> download.result.get() != null && mEditions.getState(guid) == PSDownloadState.COMPLETED);
        return download;
    }

    /** The file the cache's record for the server's path names. */
    private File cachedFile(String path) {
        AtomicReference<Object> cached = new AtomicReference<>();
        ReaderManager.getInstance().getCacheManager().getCachedObjectByUrl(mServer.baseUrl() + path, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject object) {
                cached.set(object);
            }

            @Override
            public void failure(String reason, ContentException exception) {
                cached.set(reason);
            }
        });
        waitFor(() -> cached.get() != null);
        return new File(((CachedObject) cached.get()).getFullPath());
    }

    /**
     * Shared wait with a 30 second limit, used by this class and callable from other tests.
     */
    public static void waitFor(BooleanSupplier done) {
        idleUntil(done, 30_000);
    }
}
