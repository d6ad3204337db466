/*
 * Runs the reader SDK behind MainActivity's ReaderPluginLauncher channel against a ContentServer
 * started on loopback over the reader-content test resources. setUp points PSEndpointManager's
 * base URL at that server before the host starts. tearDown destroys any ReaderManager and stops
 * the server so that nothing carries over to the next test. init waits for the reply to Dart's
 * init call. openWithDialogue opens a zip edition with download on read and the dialog requested,
 * then waits for the download to complete and the reader screen to start. The dialog tests check
 * what Yes and No send back to Dart.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.edition.EditionDownloadTest;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.FeedHost;

/** The reader SDK started from Dart through MainActivity's ReaderPluginLauncher, against the content server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPluginLauncherTest {

    private ContentServer mServer;
    private FlutterActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The server's content root is the folder that holds apikeys.txt, located through the test
        // class path.
        File content = new File(getClass().getResource("/reader-content/apikeys.txt").toURI()).getParentFile();
        mServer = new ContentServer(content).start();
        // Set before FeedHost.start so that the SDK's requests go to the loopback server.
        PSEndpointManager.BASE_HTTPS = mServer.baseUrl();
        mMain = FeedHost.start();
    }

    @After
    public void tearDown() {
        // A failed init leaves no manager, so destroy is called only when one exists.
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().destroy();
        }
        mServer.stop();
    }

    private FeedHost.Reply init(String key) throws Exception {
        // The init reply comes after send returns, so FeedHost.await waits for it up to the 10_000
        // limit.
        return FeedHost.await(FeedHost.send(mMain, "ReaderPluginLauncher", "init", Collections.singletonMap("apiKey", key)), 10_000);
    }

    @Test
    public void initRepliesTheVerdictForTheKeyDartGives() throws Exception {
        // A wrong key answers false and creates no manager; the right key answers true, with an
        // edition manager ready.
        assertEquals("success false", init("wrong-key").toString());
        assertNull(ReaderManager.getInstance());

        assertEquals("success true", init("reader-test-key").toString());
        assertNotNull(ReaderManager.getInstance().getEditionManager());
    }

    /**
     * Opens zip-edition with download-on-read and the dialog asked for; returns the reader screen
     * shown.
     */
    private Activity openWithDialogue() throws Exception {
        assertEquals("success true", init("reader-test-key").toString());
        Map<String, Object> args = new HashMap<>();
        args.put("editionGuid", "zip-edition");
        args.put("publicationId", "demo-pub");
        args.put("downloadOnRead", true);
        args.put("shouldShowDownloadOnReadDialogue", true);
        // The reply is held without being checked yet, because it is answered only after the
        // reader screen opens.
        FeedHost.Reply reply = FeedHost.send(mMain, "ReaderPluginLauncher", "openEdition", args);
        // Waits first for the reader screen to be started, then for the edition's download state
        // to reach COMPLETED.
        EditionDownloadTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        EditionDownloadTest.waitFor(() -> ReaderManager.getInstance().getEditionManager().getState("zip-edition") == PSEditionManager.PSDownloadState.COMPLETED);
        assertEquals(PSEditionManager.PSDownloadState.COMPLETED, ReaderManager.getInstance().getEditionManager().getState("zip-edition"));
        Activity reader = FeedHost.top(mMain);
        assertTrue(reader instanceof ReaderContainerActivity);
        // its first page shows, its PDF from the zip's files
        assertEquals("success true", FeedHost.await(reply, 10_000).toString());
        // The server records each request line, so finding none that starts with GET for the page
        // PDF shows the page was never fetched on its own.
        assertTrue(mServer.requests().stream().noneMatch(r -> r.startsWith("GET /pages/zip-p1.pdf")));
        return reader;
    }

    @Test
    public void downloadOnReadOpensTheDownloadedEditionAndTheDialogsYesReachesDart() throws Exception {
        List<String> calls = new ArrayList<>();
        FeedHost.listen(mMain, calls);
        Activity reader = openWithDialogue();
        // Yes, with the remember switch left as shown, sends a single downloadOnReadChanged call
        // with both flags true, hides the dialog and clears the static flag.
        reader.findViewById(R.id.tvYes).performClick();
        assertEquals("[ReaderPluginLauncher/downloadOnReadChanged {shouldRemember=true, editionGuid=zip-edition, shouldDownloadOnRead=true}]",
                calls.toString());
        // The dialog's outer view is reached three parents up from the Yes button.
        assertEquals(View.GONE, ((View) reader.findViewById(R.id.tvYes).getParent().getParent().getParent()).getVisibility());
        assertFalse(ReaderPluginLauncher.shouldShowDownloadOnReadDialogue);
    }

    @Test
    public void theDialogsNoWithRememberOffReachesDart() throws Exception {
        List<String> calls = new ArrayList<>();
        FeedHost.listen(mMain, calls);
        Activity reader = openWithDialogue();
        // The remember switch is turned off before No, so both shouldRemember and
        // shouldDownloadOnRead reach Dart as false.
        reader.<CompoundButton>findViewById(R.id.switchButton).setChecked(false);
        reader.findViewById(R.id.tvNo).performClick();
        assertEquals("[ReaderPluginLauncher/downloadOnReadChanged {shouldRemember=false, editionGuid=zip-edition, shouldDownloadOnRead=false}]",
                calls.toString());
    }
}
