package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import tools.FeedHost;

/** F-8: the reader SDK started from Dart through MainActivity's ReaderPluginLauncher, against the content server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPluginLauncherTest {

    private ContentServer mServer;
    private FlutterActivity mMain;

    @Before
    public void setUp() throws Exception {
        File content = new File(getClass().getResource("/reader-content/apikeys.txt").toURI()).getParentFile();
        mServer = new ContentServer(content).start();
        PSEndpointManager.BASE_HTTPS = mServer.baseUrl();
        mMain = FeedHost.start();
    }

    @After
    public void tearDown() {
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().destroy();
        }
        mServer.stop();
    }

    private FeedHost.Reply init(String key) throws Exception {
        return FeedHost.await(FeedHost.send(mMain, "ReaderPluginLauncher", "init", Collections.singletonMap("apiKey", key)), 10_000);
    }

    @Test
    public void initRepliesTheVerdictForTheKeyDartGives() throws Exception {
        assertEquals("success false", init("wrong-key").toString());
        assertNull(ReaderManager.getInstance());

        assertEquals("success true", init("reader-test-key").toString());
        assertNotNull(ReaderManager.getInstance().getEditionManager());
    }
}
