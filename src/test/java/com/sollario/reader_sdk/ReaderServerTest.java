package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the reader tests: a content server on loopback over the sample content,
 * the SDK pointed at it and initialised with the test key as the app does, and the actions it sends.
 */
public abstract class ReaderServerTest {

    protected ContentServer mServer;
    /**
     * Tests stream over this list while the main looper keeps adding to it. The copy-on-write list
     * allows both without a ConcurrentModificationException.
     */
    protected final List<Action> mActions = new CopyOnWriteArrayList<>();

    @Before
    public void startReader() throws Exception {
        mServer = new ContentServer(content()).start();
        // Set before init, so init's request goes to this server.
        PSEndpointManager.BASE_HTTPS = mServer.baseUrl();
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(RuntimeEnvironment.getApplication(), "reader-test-key", verdict::set);
        idleUntil(() -> verdict.get() != null);
        assertEquals(Boolean.TRUE, verdict.get());
        // Only actions sent after a successful start-up are recorded. Tests clear the list before
        // each step they check.
        ReaderManager.getInstance().getActionManager().addObserver(action -> mActions.add(action));
    }

    /** The folder the server serves: the sample content. */
    protected File content() throws Exception {
        // Subclasses override this to serve a copy that they may change.
        return new File(getClass().getResource("/reader-content/apikeys.txt").toURI()).getParentFile();
    }

    @After
    public void stopReader() {
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().destroy();
        }
        mServer.stop();
    }

    /** Runs the main looper until done, for 10 s at most. */
    public static void idleUntil(BooleanSupplier done) {
        // Fails the test with "timed out" instead of handing a result back to the caller.
        assertTrue("timed out", idleUntil(done, 10_000));
    }

    /** Runs the main looper until done or until millis have passed; tells whether done. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // done is checked before each pass and once more at the end, so a condition met during the
        // last pass still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }
}
