/*
 * Runs one scripted pass through the feed app's screens, with FeedHost playing Dart. It creates
 * the WebChannel pager platform view and sends it page calls, then launches the article screen
 * through ArticleSDKLauncher and taps its controls and browser dialog. After following a gallery
 * link, it launches a simple article and then a metered one. Each new screen is reached through
 * FeedHost.top, which starts the activities the previous calls and taps asked for, so every step
 * relies on the ones before it having started its screen. Page web views are summarised from the
 * HTML they were given, and screens and dialogs are written out as screenshots.
 */
package tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.MyPagerAdapter;
import com.sollario.feedapp.R;

import io.flutter.embedding.android.FlutterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/**
 * Plays the Dart side (FeedHost) through the feed screens with a webViewData file, and taps what a
 * reader would: pager, article (text size, page browser, gallery link), gallery (next, view all),
 * simple article (login link) and a metered article. Prints the calls and writes screenshots. Not a test:
 *   mvn -q test -Dtest=ScreensTour -Dsurefire.failIfNoSpecifiedTests=false -Ddata=src/test/resources/feed/webViewData.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTour {

    @Test
    public void tour() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("data"))), "UTF-8");
        FlutterActivity main = FeedHost.start();
        // The only answer registered for Dart is false for isBookmarked, so every other native
        // call to Dart gets notImplemented.
        FeedHost.listen(main, new ArrayList<>()).put("ArticleSDKLauncher/isBookmarked", false);

        step("pager (platform view WebChannel) at index 1, then next and updateTextSize");
        // createView numbers views from a static counter that starts at 0, so in a fresh run this
        // pager gets id 0, the id the lookup below uses.
        System.out.println("Dart -> create view: " + FeedHost.createView(main, "WebChannel", Map.of("webViewData", data, "index", "1")));
        FeedHost.send(main, "PageViewController", "next", null);
        FeedHost.send(main, "PageViewController", "updateTextSize", Map.of("textSize", 1.25));
        Launcher.show(main);
        ViewPager pager = (ViewPager) main.getFlutterEngine().getPlatformViewsController().getPlatformViewById(0).getView();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each container is passed to page as a web view, and page skips a null one.
            page("pager page " + i, ((MyPagerAdapter) pager.getAdapter()).getContainers().get(i));
        }

        step("article screen: text size panel, slider to 1.5, page browser, pick the gallery page, its gallery link");
        System.out.println("Dart -> launch: " + FeedHost.send(main, "ArticleSDKLauncher", "launch", Map.of("webViewData", data)));
        // top starts the activity that launch asked for and returns it as the screen on top.
        FragmentActivity article = (FragmentActivity) FeedHost.top(main);
        tap(article.findViewById(R.id.textsize));
        ((android.widget.SeekBar) article.findViewById(R.id.seekBar)).setProgress(5);
        Launcher.show(article);
        tap(article.findViewById(R.id.bottombar_text));
        // The dialog under PAGEBROWSER has to be showing already; the bottom bar tap just before
        // it is what opens it.
        browse(article, "PAGEBROWSER", 4);
        // For a pager, the link goes to the web view client of the page currently shown.
        link(article.findViewById(R.id.viewpager), "app://gallery");

        step("gallery: next, then view all");
        // The gallery is whichever activity the gallery link started, which top starts from the
        // article screen.
        FragmentActivity gallery = (FragmentActivity) FeedHost.top(article);
        tap(gallery.findViewById(R.id.next_button));
        Launcher.show(gallery);
        tap(gallery.findViewById(R.id.bottombar_text));
        browse(gallery, "GALLERYBROWSER", 3);

        step("simple article screen: slider to 1.5, then its login link");
        FeedHost.send(main, "ArticleSDKLauncher", "launch", Map.of("webViewData", data, "simple", true));
        // The simple article's launch reply is not printed; only the activity it started is used.
        Activity simple = FeedHost.top(main);
        ((android.widget.SeekBar) simple.findViewById(R.id.seekBar)).setProgress(5);
        Launcher.show(simple);
        page("simple article page", simple.findViewById(R.id.webView));
        link(simple.findViewById(R.id.webView), "app://login");
        System.out.println("simple article finishing: " + simple.isFinishing());

        step("metered article past the meter (start count 3 of 3)");
        JSONObject metered = new JSONObject(data);
        // Only this copy of the data is changed: meteringStartCount becomes 3 and startIndex
        // becomes 1 inside webViewProperties.
        metered.getJSONObject("webViewProperties").put("meteringStartCount", 3).put("startIndex", 1);
        FeedHost.send(main, "ArticleSDKLauncher", "launch", Map.of("webViewData", metered.toString()));
        // top hands the result of an activity that finishes at once back to its requester and
        // returns that requester, so what is printed is the finishing state of the screen top ends
        // on.
        System.out.println("metered article finishing: " + FeedHost.top(main).isFinishing());
    }

    private static void step(String what) {
        System.out.println("\n== " + what);
    }

    /** What a page web view was given: its title, text size, metering class and embedded fonts. */
    private static void page(String what, WebView page) {
        if (page == null) {
            return;
        }
        // The HTML comes from the last loadDataWithBaseURL call that the Robolectric shadow
        // recorded for this web view.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        StringBuilder fonts = new StringBuilder();
        // Collects every fonts/NAME.ttf reference; for example "fonts/Serif.ttf" adds " Serif.ttf"
        // to the list.
        for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("fonts/(\\w+\\.ttf)").matcher(html); m.find(); ) {
            fonts.append(' ').append(m.group(1));
        }
        // Each replaceAll keeps only its captured group when its pattern matches, so
        // "<h1>Title</h1>" yields Title, but when a pattern does not match, the whole HTML is
        // printed unchanged in its place.
        System.out.println(what + ": " + html.replaceAll("(?s).*<h1>(.*?)</h1>.*", "$1")
                + html.replaceAll("(?s).*( font-size:[^}]*).*", "$1")
                + html.replaceAll("(?s).*(class=\"meter[^\"]*\").*", ", $1")
                + ", fonts" + fonts + ", last script: " + shadowOf(page).getLastEvaluatedJavascript());
    }

    private static void tap(View view) {
        view.performClick();
        // idleFor also runs tasks delayed by up to 500 ms, such as posted clicks and short
        // animations, which idle alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A link clicked in the page shown in view (a web view, or a pager of them). */
    private static void link(View view, String url) {
        WebView page = view instanceof ViewPager ? ((MyPagerAdapter) ((ViewPager) view).getAdapter()).getContainers()
                .get(((ViewPager) view).getCurrentItem()) : (WebView) view;
        System.out.println("tap link " + url);
        // Calls the client's shouldOverrideUrlLoading directly, as a WebView does for a clicked
        // link; no page is loaded, and the returned value is not used.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screenshots the browser dialog shown under tag, then picks its row. */
    private static void browse(FragmentActivity activity, String tag, int row) throws Exception {
        DialogFragment browser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        View root = browser.requireDialog().getWindow().getDecorView();
        // Each side is at least 1 pixel, because a dialog not yet laid out can measure 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into target/screenshots, which Launcher.show has created earlier in this
        // tour.
        File png = new File("target/screenshots/" + tag + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + tag + " screenshot: " + png.getAbsolutePath());
        // getChildAt counts the rows the list currently has as child views, so row picks the
        // row-th row laid out on screen.
        tap(((ViewGroup) browser.requireView().findViewById(R.id.page_browser_list)).getChildAt(row));
    }
}
