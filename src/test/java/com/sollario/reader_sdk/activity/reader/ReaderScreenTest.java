/*
 * Opens editions the way Dart does and drives the running reader through actions, taps and changed
 * content files. Through ReaderServerTest, each test starts with a server over a temporary copy of
 * the sample content and an initialised ReaderManager whose actions collect in mActions. open
 * sends openEdition through FeedHost, takes the started intent, builds ReaderContainerActivity
 * from it, and waits for PAGE_LOADED and a "success true" reply. act clears mActions before
 * notifying the action manager, so lastPageChanged only sees the actions that followed the latest
 * step. Tests that break or add pages edit mContent before opening, since the server serves that
 * folder.
 */
package com.sollario.reader_sdk.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderServerTest;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PdfPageFragment;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tools.FeedHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Dart's openEdition (ReaderPluginLauncher -> ReaderManager.loadReader by guid) opens
 * ReaderContainerActivity on the edition's first page, fetched from the content server replacement on loopback; reader actions turn pages,
 * share and bookmark; landscape pairs pages; a page that can't be fetched shows the error card; a tap on an
 * overlay link runs its action.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest extends ReaderServerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Application mApp;
    /**
     * Set inside content() while the superclass sets up, so it is ready by the time a test body
     * runs.
     */
    private File mContent;
    /**
     * Kept so a test can run the opened activity through pause, stop and destroy, and reopen it.
     */
    private ActivityController<ReaderContainerActivity> mController;
    /**
     * The activity opened last; waitForStarted also looks here for intents this activity started,
     * such as share or article.
     */
    private ReaderContainerActivity mActivity;

    /** A copy of the sample content, which tests change. */
    @Override
    protected File content() throws Exception {
        mContent = mTmp.newFolder("content");
        // Tests change the copy, so the classpath sample stays the same for the next test.
        FileUtils.copyDirectory(super.content(), mContent);
        return mContent;
    }

    @Before
    public void setUp() {
        // Runs after the superclass's @Before, once the reader is already initialised.
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void openedEditionShowsItsFirstPage() throws Exception {
        PSEditionReader reader = open();
        // The index counts from 0, while the PAGE_NUM in actions counts from 1.
        assertEquals(0, reader.getCurrentPageIndex());
        assertEquals(5, reader.getPageCount());
        PdfPageFragment page = page(reader, 0);
        assertEquals("reader-p1", page.mContent.getId());
        // A page that loaded shows its PDF view and keeps the error card hidden.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.pdfviewctrl).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.error_container).getVisibility());
        // startsWith allows for anything logged after the page path.
        assertTrue(mServer.requests().stream().anyMatch(r -> r.startsWith("GET /pages/reader-p1.pdf")));
        assertTrue(mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.EDITION_LOADED));
    }

    @Test
    public void editionOpensWithoutBarsWhenTheConfigFailsToLoad() throws Exception {
        // delete() returning true proves the copy held the config; without it the reader still
        // opens all 5 pages.
        assertTrue(new File(mContent, "config.json").delete());
        assertEquals(5, open().getPageCount());
        ArrayList<View> items = new ArrayList<>();
        mActivity.findViewById(R.id.navigationBar).findViewsWithText(items, "Pages", View.FIND_VIEWS_WITH_TEXT);
        // No "Pages" item means the header got no items from a config.
        assertTrue(items.isEmpty());
    }

    @Test
    public void loadReaderByGuidTellsItsListenerWhenThePageShows() throws Exception {
        AtomicReference<Object> told = new AtomicReference<>();
        // loadReader by guid only starts the activity; the listener is told once the page shows.
        ReaderManager.getInstance().loadReader(mApp, "reader-edition", new ReaderLoadListener() {
            @Override
            public void loaded() {
                told.set(true);
            }

            @Override
            public void failed(ContentException exception) {
                told.set(exception);
            }
        });
        // Building the started activity is what makes the page load and the listener fire.
        Robolectric.buildActivity(ReaderContainerActivity.class, waitForStarted()).setup();
        idleUntil(() -> told.get() != null);
        assertEquals(Boolean.TRUE, told.get());
    }

    @Test
    public void nextPrevAndGotoTurnPagesAndTellPageChanged() throws Exception {
        PSEditionReader reader = open();
        act(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        // Next from index 0 gives index 1, reported as PAGE_NUM 2.
        assertEquals(1, reader.getCurrentPageIndex());
        assertEquals(2, lastPageChanged().getParam(Action.ActionParam.PAGE_NUM));
        act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, 4));
        // GOTOPAGE 4 gives index 3; previous then gives 2, and final gives 4, labelled "Page 5 of
        // 5".
        assertEquals(3, reader.getCurrentPageIndex());
        assertEquals(4, lastPageChanged().getParam(Action.ActionParam.PAGE_NUM));
        act(new Action(Action.ActionName.OPEN_PREVIOUS_PAGE, "test"));
        assertEquals(2, reader.getCurrentPageIndex());
        act(new Action(Action.ActionName.OPEN_FINAL_PAGE, "test"));
        assertEquals(4, reader.getCurrentPageIndex());
        assertEquals("Page 5 of 5", lastPageChanged().getParam(Action.ActionParam.PAGE_NUM_LABEL));
    }

    @Test
    public void closedReaderReopensOnTheSavedPage() throws Exception {
        open();
        act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, 4));
        // Taking the activity through to destroy saves the current page, so the reopened reader
        // starts at index 3.
        mController.pause().stop().destroy();
        assertEquals(3, open().getCurrentPageIndex());
    }

    @Test
    public void killReaderClosesTheReader() throws Exception {
        open();
        ReaderManager.getInstance().killReader(mActivity);
        // idle lets the posted finish run before the check.
        idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePairsPagesIntoSpreads() throws Exception {
        PSEditionReader reader = open();
        // In landscape the 5 pages pair up as 1, 2-3 and 4-5: 3 items.
        assertEquals(3, reader.getPagesAdapter().getCount());
        act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, 3));
        // Page 3 lies in the second spread, at index 1.
        assertEquals(1, reader.getCurrentPageIndex());
        PdfPageFragment spread = page(reader, 1);
        assertTrue(spread instanceof PSPdfDPSPageFragment);
        PageGroup group = spread.mContent;
        assertEquals("reader-p2", group.getLeft().getId());
        assertEquals("reader-p3", group.getRight().getId());
        // A spread counts as shown once its group has content and its PDF view is visible.
        idleUntil(() -> group.hasContent() && spread.getView().findViewById(R.id.pdfviewctrl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void missingPageShowsTheErrorCardAndRetryLoadsIt() throws Exception {
        // Moving the PDF out of the served folder makes its fetch fail; it is moved back before
        // the retry.
        File pdf = new File(mContent, "pages/reader-p3.pdf");
        File aside = new File(mTmp.getRoot(), "reader-p3.pdf");
        assertTrue(pdf.renameTo(aside));
        PSEditionReader reader = open();
        act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, 3));
        PdfPageFragment page = page(reader, 2);
        View card = page.getView().findViewById(R.id.error_container);
        // The card appears asynchronously after the failed fetch.
        idleUntil(() -> card.getVisibility() == View.VISIBLE);

        assertTrue(aside.renameTo(pdf));
        card.findViewById(R.id.error_retry).performClick();
        // Retry fetches the page again and hides the card once it has content.
        idleUntil(() -> card.getVisibility() == View.GONE && page.mContent.hasContent());
    }

    @Test
    public void pagesThatCantBeFetchedOrOpenedShowTheErrorCard() throws Exception {
        // a missing page whose url keeps the letters "lm" once its last-modified part is stripped,
        // and a page whose bytes are no PDF
        FileUtils.writeStringToFile(new File(mContent, "pages/bad-p4.pdf"), "not a pdf", StandardCharsets.UTF_8);
        // Four pages: film-p3 has no file and bad-p4 holds text, so pages 3 and 4 fail in the two
        // ways the comment above gives.
        FileUtils.writeStringToFile(new File(mContent, "editions/film-edition.json"), "{\"id\": \"film-edition\", \"pages\": "
                + "[{\"id\": \"reader-p1\"}, {\"id\": \"reader-p2\"}, {\"id\": \"film-p3\"}, {\"id\": \"bad-p4\"}]}", StandardCharsets.UTF_8);
        PSEditionReader reader = open("film-edition");
        for (int pageNum = 3; pageNum <= 4; pageNum++) {
            act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, pageNum));
            // PAGE_NUM 3 and 4 map to indexes 2 and 3.
            View card = page(reader, pageNum - 1).getView().findViewById(R.id.error_container);
            idleUntil(() -> card.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void spreadWithAPageThatCantBeFetchedShowsTheErrorCard() throws Exception {
        // spreads: 1, 2-3, 4-5 (the page that can't be fetched)
        FileUtils.writeStringToFile(new File(mContent, "editions/film-edition.json"), "{\"id\": \"film-edition\", \"pages\": [{\"id\": "
                + "\"reader-p1\"}, {\"id\": \"reader-p2\"}, {\"id\": \"reader-p3\"}, {\"id\": \"reader-p4\"}, {\"id\": \"film-p5\"}]}", StandardCharsets.UTF_8);
        PSEditionReader reader = open("film-edition");
        // Page 4 lies in the third spread, index 2, together with the failing page 5.
        act(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, 4));
        View card = page(reader, 2).getView().findViewById(R.id.error_container);
        idleUntil(() -> card.getVisibility() == View.VISIBLE);
    }

    @Test
    public void encryptedPageIsDecryptedAndShown() throws Exception {
        // the page file as the server keeps it: IV + AES/CBC of the PDF under the page's key
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
                PSEncryptionManager.getDecryptionKey("enc-p1").getBytes(StandardCharsets.UTF_8)), 16);
        // The test writes the file the way the reader is expected to read it: a 16-byte IV, then
        // the AES ciphertext; the key is the first 16 bytes of the SHA-256 of the page's
        // decryption key in UTF-8.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] plain = FileUtils.readFileToByteArray(new File(mContent, "pages/reader-p1.pdf"));
        // The IV is written first, and the ciphertext is appended to it because the append flag is
        // true.
        FileUtils.writeByteArrayToFile(new File(mContent, "pages/enc-p1.pdf"), iv);
        FileUtils.writeByteArrayToFile(new File(mContent, "pages/enc-p1.pdf"), cipher.doFinal(plain), true);
        // The overlay file the page needs, left with no content.
        FileUtils.writeStringToFile(new File(mContent, "pages/enc-p1.xml"), "<pxml/>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(mContent, "editions/enc-edition.json"), "{\"id\": \"enc-edition\", "
                + "\"encrypted\": true, \"pages\": [{\"id\": \"enc-p1\"}]}", StandardCharsets.UTF_8);

        PdfPageFragment page = page(open("enc-edition"), 0);
        assertTrue(page.mContent.isEncrypted());
        assertEquals(View.GONE, page.getView().findViewById(R.id.error_container).getVisibility());
        // The decrypted bytes must match the plain PDF byte for byte.
        byte[] shown = ((ByteContent) page.mContent.getPage().getPageContent()).getContent();
        assertTrue(Arrays.equals(plain, shown));
    }

    @Test
    public void sharePageBuildsTheShareIntent() throws Exception {
        open();
        act(new Action(Action.ActionName.SHARE_PAGE, "test"));
        Intent shared = waitForStarted();
        // Share may be wrapped in a chooser; the SEND intent is then its EXTRA_INTENT.
        Intent send = Intent.ACTION_CHOOSER.equals(shared.getAction()) ? shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text itself is the failure message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("share/reader-edition/1"));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Page 1"));
    }

    @Test
    public void bookmarkTogglesOnTheCurrentPage() throws Exception {
        PSEditionReader reader = open();
        act(new Action(Action.ActionName.ADD_BOOKMARK, "test"));
        idleUntil(() -> mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.BOOKMARK_ADDED));
        // The action and the page's flag are set separately, so the test waits for both.
        idleUntil(() -> reader.getCurrentPage().isBookmarked());
        act(new Action(Action.ActionName.REMOVE_BOOKMARK, "test"));
        idleUntil(() -> mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.BOOKMARK_REMOVED));
        idleUntil(() -> !reader.getCurrentPage().isBookmarked());
    }

    @Test
    public void tapOnAnOverlayLinkGoesToItsPage() throws Exception {
        // reader-p1.xml: a LINK to page 3 at x 10-40 %, y 80-90 % of the page
        PSEditionReader reader = open();
        // tap takes fractions of the view's size, so it needs the view laid out (width > 0).
        PDFViewCtrl pdf = page(reader, 0).getView().findViewById(R.id.pdfviewctrl);
        idleUntil(() -> mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.PAGE_LOADED) && pdf.getWidth() > 0);
        idle(); // the overlay loader puts its links on the page 100 ms later
        // Cleared so lastPageChanged below only sees the link's page change.
        mActions.clear();
        // The centre lies outside the link, so the page does not change.
        tap(pdf, 0.5f, 0.5f);
        assertEquals(0, reader.getCurrentPageIndex());
        // (0.25, 0.85) lies inside x 10-40 %, y 80-90 %, so the link sends PAGE_NUM 3, index 2.
        tap(pdf, 0.25f, 0.85f);
        assertEquals(3, lastPageChanged().getParam(Action.ActionParam.PAGE_NUM));
        assertEquals(2, reader.getCurrentPageIndex());
    }

    @Test
    public void tapOnAnArticleOpensItInAReaderOfTheArticles() throws Exception {
        // article-p1.xml: an ARTICLE object (art-2, of the edition's popup list) at y 55-90 % of the page
        PSEditionReader reader = open("article-edition");
        PDFViewCtrl pdf = page(reader, 0).getView().findViewById(R.id.pdfviewctrl);
        // The popup list has to be fetched before a tap can resolve the article object.
        idleUntil(() -> pdf.getWidth() > 0 && mServer.requests().stream().anyMatch(r -> r.startsWith("GET /popups/article-edition.json")));
        idle();
        // y 0.7 lies inside 55-90 %.
        tap(pdf, 0.5f, 0.7f);
        Intent intent = waitForStarted();
        // The intent lists the edition's popups, and the reader has to open on the tapped art-2 at
        // index 1.
        assertEquals(Arrays.asList("art-1", "art-2"), intent.getStringArrayListExtra(PSReaderLoader.EXTRA_PAGE_IDS));
        ReaderContainerActivity articles = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        idleUntil(() -> articles.getReader() != null && articles.getReader().getCurrentPage() != null);
        idleUntil(() -> "art-2".equals(articles.getReader().getCurrentPage().getId()));
        assertEquals(2, articles.getReader().getPageCount());

        // asked for by page id alone, the article reader opens on that article too
        ContentOptions options = new ContentOptions();
        options.pageType = "popup";
        options.pageId = "art-2";
        // No listener is passed, so the test waits on the started intent instead.
        ReaderManager.getInstance().loadReader(mApp, Arrays.asList("art-1", "art-2"), options, null);
        ReaderContainerActivity byId = Robolectric.buildActivity(ReaderContainerActivity.class, waitForStarted()).setup().get();
        idleUntil(() -> byId.getReader() != null && byId.getReader().getCurrentPage() != null);
        idleUntil(() -> "art-2".equals(byId.getReader().getCurrentPage().getId()));
    }

    // ---- helpers

    /** Opens the test edition by guid as Dart does (ReaderPluginLauncher) and waits for its first page. */
    private PSEditionReader open() throws Exception {
        return open("reader-edition");
    }

    private PSEditionReader open(String editionGuid) throws Exception {
        // Cleared so the PAGE_LOADED wait matches this open and not an earlier one.
        mActions.clear();
        // Each call starts a FeedHost before sending openEdition to it.
        FeedHost.Reply reply = FeedHost.send(FeedHost.start(), "ReaderPluginLauncher", "openEdition",
                Collections.singletonMap("editionGuid", editionGuid));
        Intent intent = waitForStarted();
        assertEquals(ReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup();
        mActivity = mController.get();
        idleUntil(() -> mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.PAGE_LOADED));
        // The reply is only checked once the page has loaded.
        assertEquals("success true", FeedHost.await(reply, 10_000).toString());
        assertNotNull(mActivity.getReader());
        return mActivity.getReader();
    }

    private void act(Action action) {
        // Cleared first so what follows only holds actions caused by this action.
        mActions.clear();
        ReaderManager.getInstance().getActionManager().notify(action);
        idle();
    }

    private static void tap(PDFViewCtrl pdf, float fx, float fy) {
        FeedHost.tapPage(pdf, fx, fy);
        idle();
    }

    private Action lastPageChanged() {
        // Several PAGE_CHANGED actions can arrive; the last one reflects where the reader ended.
        idleUntil(() -> mActions.stream().anyMatch(a -> a.getName() == Action.ActionName.PAGE_CHANGED));
        Action last = null;
        for (Action a : mActions) {
            if (a.getName() == Action.ActionName.PAGE_CHANGED) last = a;
        }
        return last;
    }

    private PdfPageFragment page(PSEditionReader reader, int index) {
        // The pager creates page fragments asynchronously, so the test waits for the one at this
        // index.
        idleUntil(() -> reader.getPagesAdapter().getExistingFragment(index) != null);
        Fragment fragment = reader.getPagesAdapter().getExistingFragment(index);
        return (PdfPageFragment) fragment;
    }

    private Intent waitForStarted() {
        // An intent may come from the application or from the open activity, for example share or
        // an article tap.
        idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null
                || (mActivity != null && shadowOf(mActivity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // The application's queue is taken first; otherwise the activity's.
        return intent != null ? intent : shadowOf(mActivity).getNextStartedActivity();
    }

    private static void idle() {
        // Five rounds of 20 ms, about 100 ms, which is enough for the overlay loader's delayed
        // step.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    private static void sleep() {
        try {
            // The same 20 ms pause the shared idleUntil uses between looper runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
