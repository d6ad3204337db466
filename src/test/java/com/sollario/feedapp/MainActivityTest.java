/*
 * Sends calls on MainActivity's channels through FeedHost and checks what the host does with them.
 * loadweb on WebChannel starts the webview screen with a cookie parsed from JSON, and also
 * finishes the host when isPWA is true. A preference-centre result under request code 11111
 * answers the stored consent reply just once. The link the app was opened with, or reopened with,
 * is handed out once by fetchDeepLinkUrl. Unknown channels and double replies follow the method
 * channel rules.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sollario.feedapp.models.Cookies;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import tools.FeedHost;

/** "WebChannel" loadweb through MainActivity's engine, the consent result, and the channel rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A loopback URL whose host and path match the domain and path of the cookie that loadweb
     * sends.
     */
    static final String PAGE = "http://localhost/news/page.html";

    /**
     * Sends loadweb and returns the started intent without removing it, leaving it queued for a
     * later FeedHost.top.
     */
    static Intent loadweb(FlutterActivity main, boolean isPWA) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", PAGE);
        args.put("isPWA", isPWA);
        // The cookie travels as a JSON string and arrives in the started intent as a Cookies
        // extra.
        args.put("cookies", "{\"domain\": \"localhost\", \"path\": \"/news\", \"name\": \"session\", \"value\": \"abc123\"}");
        // loadweb answers success true as soon as it starts the browser, before that screen is
        // created.
        assertEquals("success true", FeedHost.send(main, "WebChannel", "loadweb", args).toString());
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void loadwebOpensTheInAppBrowserWithTheCookieApplied() throws Exception {
        FlutterActivity main = FeedHost.start();
        Intent opened = loadweb(main, false);
        assertEquals(webview.class.getName(), opened.getComponent().getClassName());
        assertEquals("session", ((Cookies) opened.getSerializableExtra("cookies")).getName());

        Activity browser = FeedHost.top(main);
        // Once created, the browser screen has loaded the page and set the cookie, so the cookie
        // manager returns it for that URL.
        assertEquals(PAGE, shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview2)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("session=abc123"));
        // Without isPWA the host stays open beneath the browser.
        assertFalse(main.isFinishing());
    }

    @Test
    public void loadwebPwaOpensTheBrowserAndFinishesTheHost() throws Exception {
        FlutterActivity main = FeedHost.start();
        Intent opened = loadweb(main, true);
        assertEquals(webview.class.getName(), opened.getComponent().getClassName());
        assertEquals(PAGE, opened.getStringExtra("url"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void consentResultIsAnsweredOnceWhenThePreferenceCentreReturns() throws Exception {
        MainActivity main = (MainActivity) FeedHost.start();
        int[] answers = new int[1];
        // The companion holds the reply to be answered; counting its success calls shows how often
        // the host uses it.
        MainActivity.Companion.setResult(new FeedHost.Reply() {
            @Override public void success(Object result) { answers[0]++; }
        });
        // A different request code leaves the reply alone, and of two 11111 results only the first
        // answers it.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(0, answers[0]);
        main.onActivityResult(11111, Activity.RESULT_OK, null);
        main.onActivityResult(11111, Activity.RESULT_OK, null);
        assertEquals(1, answers[0]);
    }

    @Test
    public void linkTheAppOpensWithIsFetchedOnceAsTheAdobeDeepLink() throws Exception {
        // The link the app started with is returned once; a second fetch gives an empty string,
        // and a new VIEW intent delivered through onNewIntent supplies the next link.
        FlutterActivity main = FeedHost.start("https://examplenews.example/edition/1");
        assertEquals("success https://examplenews.example/edition/1", FeedHost.send(main, "AdobeCampaign", "fetchDeepLinkUrl", null).toString());
        assertEquals("success ", FeedHost.send(main, "AdobeCampaign", "fetchDeepLinkUrl", null).toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplenews.example/article/2")));
        assertEquals("success https://examplenews.example/article/2", FeedHost.send(main, "AdobeCampaign", "fetchDeepLinkUrl", null).toString());
    }

    @Test
    public void unhandledCallsGetNotImplementedAndASecondReplyIsAnError() throws Exception {
        FlutterActivity main = FeedHost.start();
        // A channel with no handler is answered notImplemented instead of being left without a
        // reply.
        assertEquals("notImplemented", FeedHost.send(main, "NoSuchChannel", "ping", null).kind);

        String[] second = new String[1];
        // The handler on a new channel replies twice; the second success throws
        // IllegalStateException, and the caller receives only the first value.
        new MethodChannel(main.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "Twice")
                .setMethodCallHandler((call, result) -> {
                    result.success(1);
                    try {
                        result.success(2);
                    } catch (IllegalStateException e) {
                        second[0] = e.getMessage();
                    }
                });
        FeedHost.Reply reply = FeedHost.send(main, "Twice", "go", null);
        assertEquals(1, reply.value);
        assertEquals("Reply already submitted", second[0]);
    }
}
