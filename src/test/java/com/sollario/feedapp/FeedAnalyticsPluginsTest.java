/*
 * Drives each analytics method channel through FeedHost, which starts the activity, sends a method
 * call and returns a reply whose text reads as a success value, an error message or
 * notImplemented. The SDKs finish their work later, so await polls their local stores (the Google
 * Analytics database, Segment's disk queue) and log collects what they write to the Android log.
 * Each test checks both the replies and what reached the SDK, and that no channel answers a call
 * twice. Sorted by name, the three adobeCampaign tests run first, InitTracks before InitWithout
 * before OnGoogle, ahead of ga360, mather and segment.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.gms.analytics.internal.zzf;
import com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignPlugin;
import com.sollario.feedapp.analytics.SegmentAnalytics;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import tools.FeedHost;

/**
 * The analytics channels, through MainActivity's engine as Dart calls them. Adobe's SDK keeps its
 * state for the process: tests run by name, so the one that asks before init runs before any init.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedAnalyticsPluginsTest {

    /**
     * Builds a map from alternating key and value arguments; keys must be Strings, and an odd
     * count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Waits (up to 20 s) for work the SDKs do on their own threads, letting the main looper's clock run. */
    private static String await(Callable<String> read, String part) throws Exception {
        String seen = "";
        // Real and fake clocks run separately: each try idles the main looper 10 s ahead, and
        // tries repeat every 200 ms until 20 real seconds pass.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            seen = read.call();
            if (seen.contains(part)) {
                break;
            }
        }
        // Returns the last read even when part never appeared, so the caller's assertion message
        // shows what was there.
        return seen;
    }

    private static String log(String tag) {
        StringBuilder out = new StringBuilder();
        // One message per line; an empty string when nothing was logged under the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    @Test
    public void ga360TracksEventsAndScreensWithDimensionsAndMetrics() throws Exception {
        FlutterActivity main = FeedHost.start();
        // Without uaCode, initialise replies with an error, and the second call with a code then
        // succeeds.
        assertEquals("error : uaCode is null", FeedHost.send(main, "GA360AnalyticsPlugin", "initialise", map()).toString());
        assertEquals("success true", FeedHost.send(main, "GA360AnalyticsPlugin", "initialise", map("uaCode", "UA-1234-5")).toString());
        Map<Integer, String> dimensions = new HashMap<>();
        dimensions.put(3, "subscriber");
        Map<Integer, String> metrics = new HashMap<>();
        metrics.put(2, "7");
        // Dimension 3 and metric 2 should appear in the hit as cd3=subscriber and cm2=7, as
        // asserted below.
        assertEquals("success true", FeedHost.send(main, "GA360AnalyticsPlugin", "trackEvent", map("name", "share", "type", "event",
                "params", map("category", "article", "action", "share", "label", "a-42"), "dimensions", dimensions, "metrics", metrics)).toString());
        assertEquals("success true", FeedHost.send(main, "GA360AnalyticsPlugin", "trackEvent", map("name", "home", "type", "screenView",
                "params", map("screen_name", "Home"), "dimensions", new HashMap<>(), "metrics", new HashMap<>())).toString());
        // A call missing the metrics key is refused with an error rather than treated as empty.
        assertEquals("error : trackingMetrics is null", FeedHost.send(main, "GA360AnalyticsPlugin", "trackEvent",
                map("name", "x", "type", "event", "params", map(), "dimensions", map())).toString());
        assertEquals("notImplemented", FeedHost.send(main, "GA360AnalyticsPlugin", "trackScreen", map()).toString());
        assertTrue(ShadowLog.getLogsForTag("DartExecutor").isEmpty()); // no second reply

        // Google Analytics keeps its hits in its local store until it can send them (no network here), under
        // the context its process-wide instance (zzf) was first made with.
        File db = zzf.zzaa(RuntimeEnvironment.getApplication()).getContext().getDatabasePath("google_analytics_v4.db");
        // Waits for cd=Home, from the screen view sent last, and then checks the event hit too.
        String hits = await(() -> {
            if (!db.exists()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            // Any RuntimeException from opening or querying ends this try with the hits read so
            // far; await then reads again.
            try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = d.rawQuery("SELECT hit_string FROM hits2", null)) {
                while (c.moveToNext()) {
                    out.append(c.getString(0)).append('\n');
                }
            } catch (RuntimeException busy) {
                // the store is being written
            }
            return out.toString();
        }, "cd=Home");
        // tid carries the uaCode given to initialise, and ea the event's action param.
        assertTrue(hits, hits.contains("t=event") && hits.contains("ea=share") && hits.contains("cd3=subscriber") && hits.contains("cm2=7")
                && hits.contains("tid=UA-1234-5"));
        assertTrue(hits, hits.contains("t=screenview") && hits.contains("cd=Home"));
    }

    @Test
    public void segmentIdentifiesTracksAndScreens() throws Exception {
        FlutterActivity main = FeedHost.start();
        FeedHost.configChange(main, new SegmentAnalytics());
        assertEquals("success true", FeedHost.send(main, "segmentChannel", "initialise", map("writeKey", "test-write-key")).toString());
        assertEquals("success true", FeedHost.send(main, "segmentChannel", "identify",
                map("userId", "reader-7", "options", map("plan", "digital"), "traits", map("source", "app"))).toString());
        assertEquals("success true", FeedHost.send(main, "segmentChannel", "track",
                map("eventName", "Article Read", "properties", map("id", "a-42"), "options", map("section", "news"))).toString());
        assertEquals("success true", FeedHost.send(main, "segmentChannel", "screen",
                map("screenName", "Home", "properties", map("tab", "top"), "options", map())).toString());
        // Methods the channel lacks reply notImplemented.
        assertEquals("notImplemented", FeedHost.send(main, "segmentChannel", "alias", map()).toString());

        // Segment queues its payloads on disk until its API takes them (not reachable here).
        File queue = new File(RuntimeEnvironment.getApplication().getDir("segment-disk-queue", 0), "test-write-key");
        // ISO-8859-1 maps every byte to a character, so the queue file is read without decoding
        // errors; waiting for "Home" waits for the screen call, the last one sent.
        String payloads = await(() -> queue.exists() ? new String(Files.readAllBytes(queue.toPath()), "ISO-8859-1") : "", "\"Home\"");
        assertTrue(payloads, payloads.contains("\"userId\":\"reader-7\"") && payloads.contains("\"plan\":\"digital\""));
        // [^}]* keeps each key inside the object that follows, so source must be a trait and id a
        // property, not a key anywhere else.
        assertTrue(payloads, payloads.matches("(?s).*\"traits\":\\{[^}]*\"source\":\"app\".*"));
        assertTrue(payloads, payloads.contains("\"event\":\"Article Read\"") && payloads.contains("\"section\":\"news\""));
        assertTrue(payloads, payloads.matches("(?s).*\"properties\":\\{[^}]*\"id\":\"a-42\".*"));
        assertTrue(payloads, payloads.contains("\"type\":\"screen\"") && payloads.contains("\"name\":\"Home\""));
        assertTrue(payloads, payloads.matches("(?s).*\"properties\":\\{[^}]*\"tab\":\"top\".*"));
    }

    @Test
    public void matherTracksPagesOnceInitialised() throws Exception {
        FlutterActivity main = FeedHost.start();
        Map<String, Object> page = map("section", "news", "documentTitle", "Budget day", "articlePublishTime", "05/03/2024",
                "articleUpdateTime", "2024-03-06", "dateFormat", "yyyy-MM-dd");
        // trackPage before initialise still replies success but logs no track.
        assertEquals("success true", FeedHost.send(main, "matherAnalytics", "trackPage", page).toString());
        assertFalse(log("MatherListener").contains("track"));
        assertEquals("notImplemented", FeedHost.send(main, "matherAnalytics", "trackScreen", page).toString());
        assertTrue(ShadowLog.getLogsForTag("DartExecutor").isEmpty()); // no second reply
        // Initialising with a customer and market id lets the next trackPage reach the listener.
        assertEquals("success true", FeedHost.send(main, "matherAnalytics", "initialise",
                map("cookieDomain", "example.test", "customerId", "cust-1", "marketId", "m-9")).toString());
        FeedHost.send(main, "matherAnalytics", "trackPage", page);
        String tracked = log("MatherListener");
        // email and userId come out empty because the page map gives neither.
        assertTrue(tracked, tracked.contains("track cust-1/m-9 app v1: page view {email=, userId=, section=news"));
        // A date not in its format sends both through dd/MM/yyyy: 05/03/2024 is 5 March; 2024-03-06 fails there and is left out.
        assertTrue(tracked, tracked.contains("articlePublishTime=Tue Mar 05") && !tracked.contains("articleUpdateTime"));
    }

    @Test
    public void adobeCampaignInitTracksAppendsVisitorInfoAndCollectsPii() throws Exception {
        // With Amazon as manufacturer, DeviceUtils.isGoogle returns false, so this test takes the
        // non-Google path.
        ShadowBuild.setManufacturer("Amazon");
        FlutterActivity main = FeedHost.start();
        // Before init the call succeeds with a null value: there is no visitor info to append yet.
        FeedHost.Reply before = FeedHost.send(main, "AdobeCampaign", "appendVisitorInfoForURL", "https://www.example.test/a");
        assertEquals("success", before.kind);
        assertNull(before.value);
        assertEquals("success true", FeedHost.send(main, "AdobeCampaign", "init", map("adobeAppID", "launch-1")).toString());
        assertEquals("success true", FeedHost.send(main, "AdobeCampaign", "trackEvent",
                map("name", "article", "type", "TRACKER_TRIGGER_SCREEN", "params", map("id", "a-42"))).toString());
        FeedHost.Reply appended = FeedHost.send(main, "AdobeCampaign", "appendVisitorInfoForURL", "https://www.example.test/a");
        String url = (String) ((Map<?, ?>) appended.value).get("appendedURL");
        // %3D and %7C are the percent-encoded = and |, so the parameter holds a 38-digit MCMID and
        // a timestamp.
        assertTrue(url, url.matches("https://www\\.example\\.test/a\\?adobe_mc=MCMID%3D\\d{38}%7CTS%3D\\d+"));
        assertEquals("success true", FeedHost.send(main, "AdobeCampaign", "collectPii", map("email", "r@example.test")).toString());
        String sdk = log("AdobeExperienceSDK");
        assertTrue(sdk, sdk.contains("configured with app id launch-1"));
        assertTrue(sdk, sdk.contains("Analytics: trackState article {id=a-42}"));
        // The PII map carries a pushToken key even on this path; only its presence is checked.
        assertTrue(sdk, sdk.contains("Campaign: collectPii {") && sdk.contains("pushToken=") && sdk.contains("email=r@example.test"));
    }

    @Test
    public void adobeCampaignInitWithoutActivityAnswersOnceWithAnError() throws Exception {
        new AdobeCampaignPlugin().onDetachedFromActivity(); // the plug-ins share the activity they are attached to
        List<String> replies = new ArrayList<>();
        // A fresh plugin with no activity is asked to init; the reply records every answer it
        // gets.
        new AdobeCampaignPlugin().onMethodCall(new MethodCall("init", map("adobeAppID", "launch-3")), new FeedHost.Reply() {
            @Override public void success(Object result) { replies.add("success " + result); }
            @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
        });
        // Exactly one element proves the call is answered once, and with an error, not with a
        // success as well.
        assertEquals(List.of("error AdobeCampaign could not initialise!"), replies);
    }

    @Test
    public void adobeCampaignOnGoogleDeviceInitSetsThePushTokenThatPiiCarries() throws Exception {
        FlutterActivity main = FeedHost.start();
        assertEquals("success true", FeedHost.send(main, "AdobeCampaign", "init", map("adobeAppID", "launch-2")).toString());
        FeedHost.send(main, "AdobeCampaign", "collectPii", map("email", "r@example.test"));
        String sdk = log("AdobeExperienceSDK");
        // The greedy (?s).* makes this capture the last run of non-space characters after "push
        // identifier"; if that text were absent, replaceAll would return the whole log, which the
        // contains check below rules out.
        String token = sdk.replaceAll("(?s).*push identifier (\\S+).*", "$1");
        // The comma after the token shows that the whole token, not just a prefix, is the
        // pushToken that collectPii sent.
        assertTrue(sdk, sdk.contains("push identifier ") && sdk.contains("pushToken=" + token + ","));
    }
}
