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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the reader tests: the content server replacement on loopback over the sample content,
 * the SDK pointed at it and initialised with the test key as the app does, and the actions it sends.
 */
public abstract class ReaderServerTest {

    protected ContentServer mServer;
    protected final List<Action> mActions = new ArrayList<>();

    @Before
    public void startReader() throws Exception {
        File content = new File(getClass().getResource("/reader-content/apikeys.txt").toURI()).getParentFile();
        mServer = new ContentServer(content).start();
        PSEndpointManager.BASE_HTTPS = mServer.baseUrl();
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(RuntimeEnvironment.getApplication(), "reader-test-key", verdict::set);
        idleUntil(() -> verdict.get() != null);
        assertEquals(Boolean.TRUE, verdict.get());
        ReaderManager.getInstance().getActionManager().addObserver(action -> mActions.add(action));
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
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
