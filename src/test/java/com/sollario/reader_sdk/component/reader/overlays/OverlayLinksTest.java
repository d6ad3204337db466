/*
 * Tests overlays by parsing a page's PXML or JSON overlay list into media objects and passing each
 * object to the reader's media loader. The test then reads the actions the loader publishes, in
 * order, from the recorded action list. A third test runs a page's PDF overlay loader twice over
 * the same parsed objects, with rendering replaced by a recorder, to check that the second visit
 * reuses the downloaded image.
 */
package com.sollario.reader_sdk.component.reader.overlays;

import static org.junit.Assert.assertEquals;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.ReaderServerTest;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.OverlayLoaderPdf;
import com.pdftron.pdf.PDFDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overlays: a page's PXML (or JSON overlays) gives media objects; each object, carried through
 * its overlay link's URI (toString/fromString) and tapped, becomes the reader's action through the
 * reader's media loader: go to page, open URI, e-mail, audio file, article popup, close video.
 * A page's overlay loader draws the page's objects once each has its image (or needs none).
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayLinksTest extends ReaderServerTest {

    /**
     * Six objects in the order of the expected actions: a web link, an e-mail link, a page link,
     * an audio file, an article and a video-close control.
     */
    private static final String PXML = "<pxml>"
            + "<object mediaType=\"LINK\" x=\"5\" y=\"10\" width=\"40\" height=\"8\" target=\"https://example.org/story\" tracking=\"li_1\" border=\"true\" borderColour=\"1565C0\" borderAlpha=\"0.6\"/>"
            + "<object mediaType=\"LINK\" x=\"5\" y=\"20\" width=\"40\" height=\"8\" target=\"letters@example.org\" tracking=\"li_2\"/>"
            + "<object mediaType=\"LINK\" x=\"5\" y=\"30\" width=\"40\" height=\"8\" target=\"3\" tracking=\"li_3\"/>"
            + "<object mediaType=\"AUDIO\" x=\"5\" y=\"40\" width=\"10\" height=\"10\" file=\"interview\" tracking=\"mo_4\"/>"
            + "<object mediaType=\"ARTICLE\" x=\"5\" y=\"60\" width=\"40\" height=\"20\" tracking=\"mo_art-7\"/>"
            + "<object mediaType=\"VIDEOCLOSE\" x=\"50\" y=\"60\" width=\"5\" height=\"5\" tracking=\"mo_8\"/>"
            + "</pxml>";

    @SuppressWarnings("unchecked")
    @Test
    public void eachOverlayLinkGivesItsAction() throws Exception {
        ReaderManager rm = ReaderManager.getInstance();
        // The parser is given page "2", which becomes each object's page number as asserted below;
        // the null arguments are passed as they stand.
        List<MediaObject> objects = (List<MediaObject>) rm.getParserManager().parse(new PXML_Parser("browser-edition", null, "2", null, 0), PXML, null);
        assertEquals(6, objects.size());
        assertEquals(2, objects.get(0).getPageNumber());
        assertEquals(40, objects.get(0).getWidth(), 0);

        // Each object is rebuilt from its own string before loading, so a field lost in toString
        // or fromString shows up as a wrong action.
        for (MediaObject object : objects) {
            // the overlay link's URI is the object's string form
            rm.getMediaLoader().loadMediaObject(MediaObject.fromString(object.toString()), 0);
        }
        // Waits for at least six actions; the exact count is checked at the end.
        idleUntil(() -> mActions.size() >= 6);

        assertEquals(Action.ActionName.OPEN_URI, mActions.get(0).getName());
        assertEquals("https://example.org/story", mActions.get(0).getParam(Action.ActionParam.URI));
        assertEquals(Action.ActionName.OPEN_EMAIL, mActions.get(1).getName());
        assertEquals("letters@example.org", mActions.get(1).getParam(Action.ActionParam.EMAIL));
        assertEquals(Action.ActionName.GOTOPAGE, mActions.get(2).getName());
        assertEquals(3, mActions.get(2).getParam(Action.ActionParam.PAGE_NUM));
        assertEquals(Action.ActionName.OPEN_URI, mActions.get(3).getName());
        // The audio object's bare file name becomes a URL under the server's media path with an
        // .mp3 suffix and the audio/mpeg type.
        assertEquals(mServer.baseUrl() + "media/interview.mp3", mActions.get(3).getParam(Action.ActionParam.URI));
        assertEquals("audio/mpeg", mActions.get(3).getParam(Action.ActionParam.MIME_TYPE));
        // an article opens its popup, and only that (it no longer falls into the video close)
        assertEquals(Action.ActionName.OPEN_POPUP, mActions.get(4).getName());
        // The popup id is the tracking value "mo_art-7" without its "mo_" prefix.
        assertEquals("art-7", mActions.get(4).getParam(Action.ActionParam.POPUP_ID));
        assertEquals(Action.ActionName.CLOSE_VIEW, mActions.get(5).getName());
        // Exactly six means no object produced a second action.
        assertEquals(6, mActions.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void jsonOverlaysAndUnknownObjectsGoToTheApp() throws Exception {
        // GALLERY has no action of its own in the loader, so the object itself is handed on in an
        // OPEN_MEDIA_OBJ action.
        String json = "[{\"mediaType\": \"GALLERY\", \"target\": \"gallery-12\", \"x\": 10, \"y\": 10, \"width\": 20, \"height\": 20}]";
        List<MediaObject> objects = (List<MediaObject>) ReaderManager.getInstance().getParserManager().parse(new ReaderPageOverlayParser(), json, null);
        ReaderManager.getInstance().getMediaLoader().loadMediaObject(objects.get(0), 0);
        idleUntil(() -> !mActions.isEmpty());

        assertEquals(Action.ActionName.OPEN_MEDIA_OBJ, mActions.get(0).getName());
        assertEquals("gallery-12", ((MediaObject) mActions.get(0).getParam(Action.ActionParam.MEDIA_OBJECT)).getTarget());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pageShownAgainRendersItsOverlaysWithItsImageFromTheMemoryCache() throws Exception {
        String pxml = "<pxml><object mediaType=\"IMAGE\" x=\"5\" y=\"10\" width=\"40\" height=\"30\" file=\"photo.jpg\" tracking=\"mo_1\"/>"
                + "<object mediaType=\"LINK\" x=\"5\" y=\"50\" width=\"40\" height=\"8\" target=\"3\" tracking=\"li_2\"/></pxml>";
        List<Integer> rendered = new CopyOnWriteArrayList<>();
        // the page shown (its image downloaded), then shown again by a new page's loader
        for (int visit = 1; visit <= 2; visit++) {
            // renderPage is overridden to record the page number instead of drawing, so the test
            // observes only when rendering is triggered.
            OverlayLoaderPdf loader = new OverlayLoaderPdf(RuntimeEnvironment.getApplication()) {
                @Override
                public void renderPage(int pageNumber) {
                    rendered.add(pageNumber);
                }
            };
            // An empty PDFDoc gives the loader a document without loading a real file.
            loader.doc = new PDFDoc();
            loader.load(2, (List<MediaObject>) ReaderManager.getInstance().getParserManager().parse(new PXML_Parser("browser-edition", null, "2", null, 0), pxml, null));
            // Copied into an effectively final local so the lambda below can read the visit
            // number.
            int shown = visit;
            idleUntil(() -> rendered.size() >= shown);
        }
        assertEquals(Arrays.asList(2, 2), rendered);
        // One request for the image across both visits shows the second loader took it from
        // memory.
        assertEquals(1, mServer.requests().stream().filter(r -> r.contains("/media/photo.jpg")).count());
    }
}
