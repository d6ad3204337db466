/*
 * Exercises the article screens that Dart opens through MainActivity's engine: the WebChannel
 * platform view pager, the WebViewFull pager screen, the simple single-page screen and the
 * gallery. Each test starts a host with FeedHost and records the calls that the native side sends
 * to Dart in the calls list, as strings of the form "channel/method argument". The tests load the
 * sample webViewData resource, with selected webViewProperties overridden. Link handling is
 * checked by calling the WebView client's shouldOverrideUrlLoading and reading the url extra of
 * the webview screen it starts. Text size is checked through the last evaluated JavaScript, and
 * page moves through the pager's current item and the pageIndex call.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.gallery.GalleryActivity;

import io.flutter.embedding.android.FlutterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.FeedHost;

/** The feed app's screens as the Dart side (the host example) reaches them through MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time;
     * FeedHost.listen appends to it, including inside launch.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void pagerFromWebViewDataSendsEachKindOfLink() throws Exception {
        FlutterActivity main = FeedHost.start();
        FeedHost.listen(main, calls);
        Map<String, Object> params = new HashMap<>();
        params.put("webViewData", data(null));
        // The index is passed as a string; the pager is expected to start on page 1 of the four
        // pages in the sample data.
        params.put("index", "1");
        // The create call replies with the platform view id, which is used to fetch the view that
        // the engine made.
        int id = (Integer) FeedHost.createView(main, "WebChannel", params).value;
        ViewPager pager = (ViewPager) main.getFlutterEngine().getPlatformViewsController().getPlatformViewById(id).getView();
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Showing the starting page already sends incrementMetering to Dart on WebChannel.
        assertTrue(calls.contains("WebChannel/incrementMetering true"));
        WebView page = ((MyPagerAdapter) pager.getAdapter()).getContainers().get(1);
        // Each page is loaded as HTML data, and at the start its CSS font-size carries a factor of
        // 1.0.
        assertTrue(html(page).contains("font-size:calc(16px * 1.0)"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://gallery");
        assertTrue(calls.contains("WebChannel/galleryRequested 1"));
        // Links to the my.newsdesk.example host get the token appended, with ? when the URL has no
        // query and with & when it has one. A host that only begins with that name, like any other
        // host, is opened unchanged in the webview screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://my.newsdesk.example/story");
        assertEquals("https://my.newsdesk.example/story?token=tok123", startedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://my.newsdesk.example/story?id=7");
        assertEquals("https://my.newsdesk.example/story?id=7&token=tok123", startedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://my.newsdesk.example.elsewhere.example/");
        assertEquals("https://my.newsdesk.example.elsewhere.example/", startedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        assertEquals("https://elsewhere.example/", startedUrl());

        // PageViewController acts on the view created above: the new size reaches the page as a
        // multiplyFontSize call, and next moves the pager from 1 to 2, which is reported back as
        // pageIndex.
        assertEquals("success", FeedHost.send(main, "PageViewController", "updateTextSize", Map.of("textSize", 1.5)).kind);
        assertEquals("multiplyFontSize(1.5)", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals("success", FeedHost.send(main, "PageViewController", "next", null).kind);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(calls.contains("WebChannel/pageIndex {index=2}"));
    }

    @Test
    public void articleScreenShowsPagesAndCallsDart() throws Exception {
        // With simple false, launch returns a WebViewFull screen that holds a pager over the same
        // four sample pages.
        WebViewFull article = (WebViewFull) launch(data(null), false);
        ViewPager pager = article.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Browse articles", ((TextView) article.findViewById(R.id.bottombar_text)).getText().toString());

        // Seek bar progress 5 is sent to Dart as 5 but reaches the page as a factor of 1.5.
        article.getSeekbar().setProgress(5);
        assertTrue(calls.contains("ArticleSDKLauncher/updateFontSize 5"));
        WebView page = ((MyPagerAdapter) pager.getAdapter()).getContainers().get(0);
        assertEquals("multiplyFontSize(1.5)", shadowOf(page).getLastEvaluatedJavascript());

        // Share sends the index of the current page, which is 0 here.
        article.findViewById(R.id.share).performClick();
        assertTrue(calls.contains("ArticleSDKLauncher/shareArticle 0"));
        // Opening the text size picker switches its button's content description to the close
        // wording, while the speech button keeps its open wording.
        article.findViewById(R.id.textsize).performClick();
        assertEquals("Close Text Size Picker", article.findViewById(R.id.textsize).getContentDescription());
        assertEquals("Open Text To Speech Dialog", article.findViewById(R.id.textToSpeech).getContentDescription());
        // On this screen the host that gets the token is my.publisher.example; the existing query
        // gets &token=tok123 added.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://my.publisher.example/story?id=7");
        assertEquals("https://my.publisher.example/story?id=7&token=tok123", startedUrl());

        // a sideways scroll leaves the bars as they are; the next scroll down still hides them
        MyPagerAdapter.WebViewScrollChangeListener scroll = ((MyPagerAdapter) pager.getAdapter()).getWebViewScrollChangeListener();
        scroll.onScrollChange(40, 0, 0, 0);
        scroll.onScrollChange(40, 200, 40, 0);
        // The main looper is advanced two seconds so that any delayed hide posted by the scrolls
        // has run before the toolbar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, article.getTargetToolbar().getVisibility());

        // The bottom bar text opens the page browser dialog; idling lets the fragment transaction
        // commit so that the dialog can be found by its PAGEBROWSER tag.
        article.findViewById(R.id.bottombar_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row count includes section header rows, which is why row 6 lands on page index 3
        // rather than 6.
        pick(article, "PAGEBROWSER", 6);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(calls.contains("ArticleSDKLauncher/pageIndex {index=3}"));
    }

    @Test
    public void meteringCountsUpToTheMeterThenSendsLogin() throws Exception {
        // calls keeps the first launch's entries, so the assertFalse below is what ties showLogin
        // to the second launch. At meteringStartCount 2 the article is counted and stays open; at
        // 3 login is requested and the screen finishes.
        AppCompatActivity below = launch(data("{\"meteringStartCount\": 2, \"startIndex\": 1}"), false);
        assertTrue(calls.contains("ArticleSDKLauncher/incrementMetering true"));
        // Both conditions sit in one assertFalse, so a login call or a finishing screen would each
        // fail it.
        assertFalse(calls.contains("ArticleSDKLauncher/showLogin true") || below.isFinishing());

        AppCompatActivity article = launch(data("{\"meteringStartCount\": 3, \"startIndex\": 1}"), false);
        assertTrue(calls.contains("ArticleSDKLauncher/showLogin true"));
        assertTrue(article.isFinishing());
    }

    @Test
    public void articleWithoutPageBrowserShowsNoPageControl() throws Exception {
        AppCompatActivity article = launch(data("{\"hasPageBrowser\": false}"), false);
        // Without a page browser, the page control is hidden and the pager's bottom margin is 0.
        assertEquals(View.GONE, article.findViewById(R.id.page_control).getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) article.findViewById(R.id.viewpager).getLayoutParams()).bottomMargin);
    }

    @Test
    public void simpleArticleFillsPageAndSendsLogin() throws Exception {
        // With simple true, launch opens the single-WebView screen; its HTML links the bold font
        // from the app assets and has a meter class attribute with a trailing space.
        AppCompatActivity article = launch(data(null), true);
        WebView page = article.findViewById(R.id.webView);
        String html = html(page);
        assertTrue(html.contains("url('file:///android_asset/fonts/lyontextbold.ttf')"));
        assertTrue(html.contains("class=\"meter \""));
        ((SeekBar) article.findViewById(R.id.seekBar)).setProgress(5);
        assertEquals("multiplyFontSize(1.5)", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(calls.contains("ArticleSDKLauncher/updateFontSize 5"));
        // The #top fragment stays at the end, so the token goes in before the fragment rather than
        // after it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://my.publisher.example/story?id=7#top");
        assertEquals("https://my.publisher.example/story?id=7&token=tok123#top", startedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://login");
        assertTrue(calls.contains("ArticleSDKLauncher/showLogin 0"));
        assertTrue(article.isFinishing());
    }

    @Test
    public void galleryFromArticleLinkPagesAndBrowses() throws Exception {
        // startIndex 2 makes the third page current, and the gallery link is followed from that
        // page's WebView.
        WebViewFull article = (WebViewFull) launch(data("{\"startIndex\": 2}"), false);
        WebView page = ((MyPagerAdapter) ((ViewPager) article.findViewById(R.id.viewpager)).getAdapter()).getContainers().get(2);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://gallery");
        GalleryActivity gallery = (GalleryActivity) FeedHost.top(article);
        ViewPager pager = gallery.findViewById(R.id.gallery_viewpager);
        View previous = gallery.findViewById(R.id.previous_button), next = gallery.findViewById(R.id.next_button);
        assertEquals(3, pager.getAdapter().getCount());
        // On the first of three images, previous is INVISIBLE, which keeps its layout space, and
        // next is INVISIBLE on the last; each click moves the gallery pager by one item.
        assertEquals(View.INVISIBLE, previous.getVisibility());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        previous.performClick();
        assertEquals(0, pager.getCurrentItem());

        gallery.findViewById(R.id.bottombar_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment browser = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("GALLERYBROWSER");
        // The title counts from 1, so current item 0 reads Image 1 of 3; picking row 3 then
        // selects index 2, the last image, which hides next.
        assertEquals("Image 1 of 3", ((TextView) browser.requireView().findViewById(R.id.page_browser_title)).getText().toString());
        pick(gallery, "GALLERYBROWSER", 3);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    /** The sample webViewData, with properties overridden by the given JSON. */
    private static String data(String properties) throws Exception {
        // The sample is read fresh from the test resources on each call, so overrides made for one
        // test never reach another.
        JSONObject data = new JSONObject(new String(FeedScreensTest.class.getResourceAsStream("/feed/webViewData.json").readAllBytes(), "UTF-8"));
        if (properties != null) {
            JSONObject overrides = new JSONObject(properties);
            // The method reference turns the JSON key Iterator into an Iterable so that for-each
            // can walk it; each key replaces or adds a value inside webViewProperties only.
            for (String key : (Iterable<String>) overrides::keys) {
                data.getJSONObject("webViewProperties").put(key, overrides.get(key));
            }
        }
        return data.toString();
    }

    /** Dart asks ArticleSDKLauncher to open an article screen; returns that screen, started. */
    private AppCompatActivity launch(String webViewData, boolean simple) throws Exception {
        FlutterActivity main = FeedHost.start();
        // The map that FeedHost.listen returns takes the canned answer for an isBookmarked call
        // coming from the native side.
        FeedHost.listen(main, calls).put("ArticleSDKLauncher/isBookmarked", false);
        // launch answers success true, and only after that is the started article screen taken
        // from the host.
        assertEquals("success true", FeedHost.send(main, "ArticleSDKLauncher", "launch",
                Map.of("webViewData", webViewData, "simple", simple)).toString());
        return (AppCompatActivity) FeedHost.top(main);
    }

    private static String html(WebView page) {
        // Pages are filled through loadDataWithBaseURL, so the HTML is read from the shadow's
        // record of the last such call.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static String startedUrl() {
        // Takes the next started activity off the queue, so each call checks a separate link, and
        // asserts that it is the webview screen before returning its url extra.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(webview.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    /** Clicks row {@code row} (0 is the first section's header) of the page browser shown under tag. */
    private static void pick(AppCompatActivity activity, String tag, int row) {
        DialogFragment browser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((ViewGroup) browser.requireView().findViewById(R.id.page_browser_list)).getChildAt(row).performClick();
        // Idling the main looper lets work posted by the row click run before the caller checks
        // the pager.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
