/*
 * Checks ReaderManager start-up, and the content and image managers it builds, against a
 * ContentServer started fresh for each test over the sample content folder. Each test starts an
 * asynchronous call through verdict or await, which run the Robolectric main looper in 20 ms steps
 * until a callback fills an AtomicReference or the deadline passes. The server's requests() log
 * shows which calls reached it, so a test can tell a refusal by the server from a rejection made
 * before any request was sent. tearDown destroys whatever singleton init left and stops the
 * server, so no manager or server outlives its test.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * ReaderManager.init as the app calls it, against the content server replacement on loopback
 * (its apikeys.txt accepts "reader-test-key"); then an edition feed read from that server and kept
 * in the edition table (ReaderEditionDao_Impl), and images loaded through its image manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderManagerInitTest {

    /**
     * Passed to init and also matched against the server's logged request line "GET /init key="
     * plus the key.
     */
    private static final String GOOD_KEY = "reader-test-key";

    /**
     * A new server per test; tests read its requests() log, and one test stops it early to make it
     * unreachable.
     */
    private ContentServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The server serves the whole directory holding apikeys.txt, so the key list, config and
        // feeds all come from one folder; new File(URI) only works while the resource sits on disk
        // as a plain file.
        File content = new File(getClass().getResource("/reader-content/apikeys.txt").toURI()).getParentFile();
        mServer = new ContentServer(content).start();
        // BASE_HTTPS is static, so it has to point at this test's server, whose base URL includes
        // its port, before ReaderManager.init builds any request.
        PSEndpointManager.BASE_HTTPS = mServer.baseUrl();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // After a refused or failed init getInstance is null, so destroy is only called when init
        // left a manager behind.
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().destroy();
        }
        mServer.stop();
    }

    @Test
    public void goodKeyGivesTrueAndTheManagers() {
        // Comparing with Boolean.TRUE tells a success apart from both a FALSE verdict and a null
        // timeout.
        assertEquals(Boolean.TRUE, verdict(l -> ReaderManager.init(mApp, GOOD_KEY, l)));

        ReaderManager rm = ReaderManager.getInstance();
        assertNotNull(rm.getContentManager());
        assertNotNull(rm.getEditionManager());
        assertNotNull(rm.getDownloadsManager());
        assertNotNull(rm.getCacheManager());
        assertNotNull(rm.getImageManager());
        assertNotNull(rm.getStylingManager().getPrimaryFont());
        assertNotNull(ReaderManager.getReaderLoader());
        assertEquals("com.olive.shell.examplenews.killreader", rm.getBroadcastKillActivityAction());
        // The log line carries the key the SDK sent, which proves the verdict came from the
        // server.
        assertTrue(mServer.requests().contains("GET /init key=" + GOOD_KEY));
        // the default state asset was applied
        assertEquals("#FF1565C0", rm.getConfigManager().getDefaultConfigItemState().tintColor);
    }

    @Test
    public void refusedKeyGivesFalseAndClearsState() {
        // The server refuses the key, so the verdict is FALSE and both the singleton and the
        // reader loader are cleared.
        assertEquals(Boolean.FALSE, verdict(l -> ReaderManager.init(mApp, "not-a-key", l)));

        assertNull(ReaderManager.getInstance());
        assertNull(ReaderManager.getReaderLoader());
        assertTrue(mServer.requests().contains("GET /init key=not-a-key"));
    }

    @Test
    public void unreachableServerWithNothingCachedGivesFalse() {
        // Stopped before init, the server refuses connections; with no earlier init cached the
        // verdict is FALSE. tearDown stops it a second time.
        mServer.stop();
        assertEquals(Boolean.FALSE, verdict(l -> ReaderManager.init(mApp, GOOD_KEY, l)));
        assertNull(ReaderManager.getInstance());
    }

    @Test
    public void emptyKeyLogsAnErrorAndDoesNotInit() {
        // System.err is captured because the empty-key error is only written to the log, not
        // passed to the listener.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The short 500 ms wait expects no verdict at all: null means the listener was never
            // called.
            assertNull(verdict(l -> ReaderManager.init(mApp, "", l), 500));
        } finally {
            // Restored in finally so a failed assertion does not leave stderr redirected for the
            // tests that follow.
            System.setErr(err);
        }
        assertNull(ReaderManager.getInstance());
        assertTrue(log.toString().contains(mApp.getString(R.string.error_apiinvalid)));
        // An empty request log shows the key was rejected before any network call.
        assertTrue(mServer.requests().isEmpty());
    }

    @Test
    public void aliveCheckReInitsWithTheSavedKey() {
        assertEquals(Boolean.TRUE, verdict(l -> ReaderManager.init(mApp, GOOD_KEY, l)));
        // init stores the accepted key under "app_apikey" in the internal prefs, and the alive
        // check later reads it from there.
        assertEquals(GOOD_KEY, ReaderPreferences.getInternalPrefs().getString("app_apikey", ""));
        ReaderManager.getInstance().destroy();
        assertNull(ReaderManager.getInstance());
        // the app cache was wiped meanwhile: the re-init runs both database cleanups first
        assertTrue(new File(mApp.getCacheDir(), "psReaderCacheCheck").delete());

        // With no instance left, checkReaderManagerAlive re-inits using the saved key rather than
        // a key passed in, and recreates the marker file deleted above.
        assertEquals(Boolean.TRUE, verdict(l -> ReaderManager.checkReaderManagerAlive(mApp, l)));
        assertNotNull(ReaderManager.getInstance().getContentManager());
        assertTrue(new File(mApp.getCacheDir(), "psReaderCacheCheck").exists());
        // Two init requests: one from the first init and one from the re-init.
        assertEquals(2, mServer.requests().stream().filter(r -> r.equals("GET /init key=" + GOOD_KEY)).count());
    }

    @Test
    public void editionFeedFromTheServerIsParsedAndStored() {
        assertEquals(Boolean.TRUE, verdict(l -> ReaderManager.init(mApp, GOOD_KEY, l)));
        IContentManager content = ReaderManager.getInstance().getContentManager();

        // await fails the test on a ContentException or on a 10 s timeout, so edition is non-null
        // here.
        PageCollection edition = await(l -> content.getEdition("demo-edition", l));
        assertEquals("demo-pub", edition.getPublicationId());
        assertEquals(2, edition.getPages().size());
        assertEquals("demo-edition", edition.getPages().get(1).getEditionGuid());

        // await only accepts an IContentListener, so this adapter forwards the list listener's two
        // callbacks to it.
        List<PageCollection> stored = await(l -> content.getEditionListFromDb(false, new IContentManager.IContentListListener<List<PageCollection>>() {
            @Override
            public void deliverContent(List<PageCollection> list) {
                l.deliverContent(list);
            }

            @Override
            public void failed(ContentException exception) {
                l.failed(exception);
            }
        }));
        // The single stored row is the edition fetched at the first getEdition call, written to
        // the edition table.
        assertEquals(1, stored.size());
        assertEquals("12 December", stored.get(0).getDisplayName());
        assertEquals("Front", ((ReaderEdition) stored.get(0)).getSections().get(0).name);

        // a feed that is no edition is answered with a failure
        AtomicReference<Object> broken = new AtomicReference<>();
        // One listener serves both failure cases; it records either outcome, so a wrong delivery
        // shows up in the assertion message.
        IContentManager.IContentListener<PageCollection> answer = new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection edition) {
                broken.set(edition);
            }

            @Override
            public void failed(ContentException exception) {
                broken.set(exception);
            }
        };
        content.getEdition("broken-edition", answer);
        // idleUntil fails with "timed out" if no callback arrives within 10 s.
        ReaderServerTest.idleUntil(() -> broken.get() != null);
        assertTrue(String.valueOf(broken.get()), broken.get() instanceof ContentException);

        // offline, an edition that isn't cached (the letters lm in its guid) is answered with a failure
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so the next wait cannot pass on the previous call's exception.
        broken.set(null);
        content.getEdition("film-edition", answer);
        ReaderServerTest.idleUntil(() -> broken.get() != null);
        assertTrue(String.valueOf(broken.get()), broken.get() instanceof ContentException);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageManagerFailsOnBytesThatAreNoImageAndFitsATallImageToTheScreen() {
        assertEquals(Boolean.TRUE, verdict(l -> ReaderManager.init(mApp, GOOD_KEY, l)));
        IImageManager images = ReaderManager.getInstance().getImageManager();

        // the config feed is no image: the view's listener is told the load failed
        String url = mServer.baseUrl() + "config.json";
        ImageView view = new ImageView(mApp);
        view.setTag(R.id.tag_imageUrl, url);
        AtomicReference<Object> answer = new AtomicReference<>();
        images.loadImage(view, url, new IContentManager.IContentListener<ByteContent>() {
            @Override
            public void deliverContent(ByteContent content) {
                answer.set("delivered");
            }

            @Override
            public void failed(ContentException exception) {
                answer.set(exception);
            }
        });
        // 10 s for the image fetch; the callback records "delivered" or the exception.
        ReaderServerTest.idleUntil(() -> answer.get() != null, 10_000);
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof ContentException);

        // an image taller than the screen is fitted to the screen's height, keeping its shape
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 x 1000 px bitmap, 50 times taller than wide and taller than the screen.
        Bitmap.createBitmap(20, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicReference<Drawable> drawable = new AtomicReference<>();
        images.loadBytesAsDrawable(png.toByteArray(), new RequestOptions(), new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves Glide's own handling in place; on failure drawable stays
                // null and the wait below times out.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                drawable.set(resource);
                return false;
            }
        });
        // The decoded drawable arrives through onResourceReady.
        ReaderServerTest.idleUntil(() -> drawable.get() != null);
        int screenHeight = mApp.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight, drawable.get().getIntrinsicHeight());
        // The width is scaled by the same ratio as the height: with a screen height of 800, 800 *
        // 20 / 1000 = 16.
        assertEquals(Math.round(screenHeight * 20 / 1000f), drawable.get().getIntrinsicWidth());
    }

    /** Runs start and waits (running the main looper) up to 10 s for the content it delivers. */
    private static <T> T await(Consumer<IContentManager.IContentListener<T>> start) {
        // Object rather than T, because the slot holds either the content or the ContentException.
        AtomicReference<Object> result = new AtomicReference<>();
        start.accept(new IContentManager.IContentListener<T>() {
            @Override
            public void deliverContent(T content) {
                result.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                result.set(exception);
            }
        });
        long end = System.currentTimeMillis() + 10_000;
        // Polls until a callback fires or 10 s pass; running the main looper delivers callbacks
        // posted to it.
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        // Fails on both a failure callback and a timeout; the message shows the exception if there
        // was one.
        assertFalse(String.valueOf(result.get()), result.get() instanceof ContentException || result.get() == null);
        // Only content reaches this cast, because exceptions and null fail the assertion above.
        @SuppressWarnings("unchecked") T content = (T) result.get();
        return content;
    }

    private static void sleep() {
        try {
            // The 20 ms pause gives the server and background threads time to work between looper
            // runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Wrapped so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static Boolean verdict(Consumer<ReaderManager.StartupListener> start) {
        // The default wait is 10 s.
        return verdict(start, 10_000);
    }

    /** Runs start and waits (running the main looper) up to timeoutMs for the start-up verdict; null if none. */
    private static Boolean verdict(Consumer<ReaderManager.StartupListener> start, long timeoutMs) {
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        // verdict::set serves as the StartupListener, so the single Boolean the listener gets
        // lands in the reference.
        start.accept(verdict::set);
        long end = System.currentTimeMillis() + timeoutMs;
        while (verdict.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        // Null if no verdict came within timeoutMs.
        return verdict.get();
    }
}
