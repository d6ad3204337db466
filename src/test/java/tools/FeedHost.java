package tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Dart side of the feed app. Starts com.sollario.feedapp.MainActivity under Robolectric, sends
 * the entries of a JSON calls file through its engine's messenger and prints each reply and each call
 * that reaches Dart; then starts what was started (as Android would) and shows the activity on top.
 * Entries: {"channel", "method", "arguments"} sends a call; {"viewType", "creationParams"} creates a
 * platform view; {"answer": "channel/method", "result": value} makes Dart answer that call with value
 * (Dart answers other calls notImplemented); {"tap": "viewIdName"} clicks that view on the screen on top
 * (or, where no id has that name, the view showing that text);
 * {"tapPage": [x, y]} taps the page the reader on top shows at x, y (fractions of the page);
 * {"wait": ms} starts what was started and runs the main looper that long; {"link": uri} hands MainActivity
 * that link as a new intent (-Dlink=URI starts it with one). A call's reply is awaited up to 10 s. -Dcontent=FOLDER starts
 * the reader's content server replacement over FOLDER and points the reader SDK at it. Not a test: run it as
 *   mvn -q test -Dtest=FeedHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE [-Dcontent=FOLDER] [-Dlink=URI]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedHost {

    @Test
    public void run() throws Exception {
        // Path of a JSON array of entries, read as UTF-8.
        String file = System.getProperty("calls");
        if (file == null) {
            throw new IllegalArgumentException("-Dcalls=<JSON calls file> is required");
        }
        if (System.getProperty("content") != null) {
            // the reader SDK's content server replacement over that folder, on loopback
            PSEndpointManager.BASE_HTTPS = new ContentServer(new File(System.getProperty("content"))).start().baseUrl();
            System.out.println("content server: " + PSEndpointManager.BASE_HTTPS);
        }
        FlutterActivity main = start(System.getProperty("link"));
        // sTop starts at MainActivity, and every entry that starts or finishes activities moves
        // it.
        sTop = main;
        // The listener reads this same map, so an "answer" entry only affects native calls made
        // after it.
        Map<String, Object> answers = listen(main, new ArrayList<>());
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.has("tap")) {
                sTop = top(sTop);
                String name = entry.getString("tap");
                // getIdentifier returns 0 when no id has this name, and the search then falls back
                // to visible text.
                int id = sTop.getResources().getIdentifier(name, "id", sTop.getPackageName());
                View view = id != 0 ? sTop.findViewById(id) : null;
                if (view == null) {
                    view = withText(sTop.getWindow().getDecorView(), name);
                }
                while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent(); // a tap reaches the view under it that takes clicks
                }
                System.out.println("tap " + name + " on " + sTop.getClass().getSimpleName() + ": "
                        + (view != null && view.performClick()));
                shadowOf(Looper.getMainLooper()).idle();
                // A screen that finishes on the tap hands its result back, and its requester
                // becomes the top.
                if (sTop.isFinishing()) {
                    sTop = returnResult(sTop);
                }
            } else if (entry.has("tapPage")) {
                // a tap at (x, y), fractions of the page the reader on top shows
                sTop = top(sTop);
                // tapPage needs a ReaderContainerActivity on top; with any other activity this
                // cast throws.
                PSEditionReader reader = ((ReaderContainerActivity) sTop).getReader();
                View page = reader.getPagesAdapter().getExistingFragment(reader.getCurrentPageIndex()).getView();
                JSONArray at = entry.getJSONArray("tapPage");
                System.out.println("tap page " + reader.getCurrentPage().getId() + " at " + at);
                tapPage(page.findViewById(com.sollario.reader_sdk.R.id.pdfviewctrl), (float) at.getDouble(0), (float) at.getDouble(1));
            } else if (entry.has("link")) {
                // the app re-started with a link: MainActivity gets it as a new intent
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getString("link")));
                // Delivered to MainActivity even when another activity is on top.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, link);
                System.out.println("link " + entry.getString("link") + " -> " + main.getClass().getSimpleName());
            } else if (entry.has("wait")) {
                // starts what was started, then runs the main looper for that many ms (pages load meanwhile)
                sTop = top(sTop);
                // Wall-clock time: each pass sleeps 20 ms and then drains the main looper, so
                // {"wait": 1000} runs about 50 drains.
                long end = System.currentTimeMillis() + entry.getLong("wait");
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (entry.has("answer")) {
                answers.put(entry.getString("answer"), value(entry.opt("result")));
            } else if (entry.has("viewType")) {
                System.out.println("Dart -> create view " + entry.getString("viewType") + ": "
                        + createView(main, entry.getString("viewType"), value(entry.opt("creationParams"))));
            } else {
                Reply reply = await(send(main, entry.getString("channel"), entry.getString("method"), value(entry.opt("arguments"))), 10_000);
                System.out.println("Dart -> " + entry.getString("channel") + "." + entry.getString("method") + ": " + reply);
                // Set only after the reply is printed. A reply that already arrived is not printed
                // again, and one that comes afterwards is printed under this name.
                reply.later = entry.getString("channel") + "." + entry.getString("method");
                sTop = top(sTop); // what the call started, as Android would start it
            }
        }
        // Activities still pending are started first, so the screenshot shows the real top screen.
        Launcher.show(top(sTop));
    }

    /** The activity on top: activities started while a reply is awaited are started then. */
    private static Activity sTop;

    /** The activity that started each activity (by its intent), as Android keeps it for the result. */
    private static final Map<Intent.FilterComparison, Activity> sRequesters = new HashMap<>();

    public static FlutterActivity start() throws Exception {
        return start(null);
    }

    /**
     * Starts MainActivity as the launcher would (or, given a link, as that link opens the app), with the
     * permissions the manifest asks for granted.
     */
    public static FlutterActivity start(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A second start() must not hand results to activities from an earlier run.
        sRequesters.clear();
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                if (who instanceof Activity) {
                    // Keyed by FilterComparison, which ignores extras. Two starts with
                    // filter-equal intents share one entry, and the later requester wins.
                    sRequesters.put(new Intent.FilterComparison(intent), (Activity) who);
                }
                // A null result lets the start go ahead as usual.
                return null;
            }
        });
        return (FlutterActivity) Launcher.start("com.sollario.feedapp.MainActivity", link, null);
    }

    /** Dart's invokeMethod on channel: the native reply. */
    public static Reply send(FlutterActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethodFromDart(channel, method, arguments, reply);
        // Replies that are posted to the main looper are delivered before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Runs the main looper until reply is answered, or timeoutMs have passed; returns reply. */
    public static Reply await(Reply reply, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // kind stays "no reply" until one of the Result methods runs.
        while ("no reply".equals(reply.kind) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (sTop != null) {
                // Activities started while waiting are started now, as Android would.
                sTop = top(sTop);
            }
        }
        return reply;
    }

    /**
     * Attaches plugin to activity's engine and to activity, then detaches and reattaches it as a
     * configuration change (a rotation) does.
     */
    public static void configChange(FlutterActivity activity, FlutterPlugin plugin) {
        FlutterEngine engine = activity.getFlutterEngine();
        // The plugin is attached to the engine first and then to the activity. It is then detached
        // and reattached with the same binding, in the order of a configuration change.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine,
                engine.getDartExecutor().getBinaryMessenger(), engine.getPlatformViewsController()));
        ActivityPluginBinding binding = () -> activity;
        ((ActivityAware) plugin).onAttachedToActivity(binding);
        ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
        ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
    }

    private static int nextViewId;

    /** Creates a platform view of viewType with creationParams (the reply holds its id). */
    public static Reply createView(FlutterActivity activity, String viewType, Object creationParams) {
        Map<String, Object> args = new HashMap<>();
        // Static counter, so ids run 0, 1, 2 across every view created in the process.
        args.put("id", nextViewId++);
        args.put("viewType", viewType);
        args.put("params", creationParams);
        return send(activity, PlatformViewsController.CHANNEL, "create", args);
    }

    /**
     * Listens as Dart: each native call is printed and added to calls ("channel/method args"), and
     * answered with the value put under "channel/method" in the returned map (else notImplemented).
     */
    public static Map<String, Object> listen(FlutterActivity activity, List<String> calls) {
        Map<String, Object> answers = new HashMap<>();
        activity.getFlutterEngine().getDartExecutor().setDartListener((String channel, MethodCall call, MethodChannel.Result reply) -> {
            // The same "channel/method" form that "answer" entries use as keys.
            String key = channel + "/" + call.method;
            calls.add(key + " " + call.arguments);
            System.out.println("Dart <- " + key + " " + call.arguments);
            // containsKey is used, so an answer of null still replies success(null).
            if (answers.containsKey(key)) {
                reply.success(answers.get(key));
            } else {
                reply.notImplemented();
            }
        });
        return answers;
    }

    /**
     * Starts each activity started so far, in turn, and returns the last one. One that finishes at once
     * hands its result back (returnResult).
     */
    public static Activity top(Activity activity) throws Exception {
        Intent next;
        // getNextStartedActivity removes each intent it returns, so the loop ends once every
        // pending start has been handled.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent without a component is implicit and meant for another app.
            if (next.getComponent() == null) {
                // for another app (a share or mail chooser): not started here
                System.out.println("started for another app: " + next + (next.hasExtra(Intent.EXTRA_INTENT)
                        ? " " + next.getParcelableExtra(Intent.EXTRA_INTENT) + " " + next.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getExtras() : ""));
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that finishes during setup is replaced by its requester, which is now
            // the screen on top.
            activity = started.isFinishing() ? returnResult(started) : started;
        }
        return activity;
    }

    /**
     * Hands a finished activity's result to the activity that started it, as Android does for
     * startActivityForResult, and returns that one (the screen now on top).
     */
    private static Activity returnResult(Activity finished) {
        Activity requester = sRequesters.get(new Intent.FilterComparison(finished.getIntent()));
        // The launcher's own start records no requester, so a finished first activity stays as it
        // is.
        if (requester == null) {
            return finished;
        }
        try {
            // A RuntimeException here is taken to mean the start had no request code.
            shadowOf(requester).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException notForResult) {
            // started without a request code: no result goes back
        }
        return requester;
    }

    /** A single tap at (fx, fy) of the page pdf shows, which the view draws centred at its fit. */
    public static void tapPage(PDFViewCtrl pdf, float fx, float fy) {
        // Example: a view 1080 wide with a canvas 900 wide and fx 0.5 gives 90 + 450 = 540, minus
        // scrollX. When the canvas is wider than the view, the offset is 0 and only the scroll
        // shifts the point.
        float x = (float) (Math.max(0, (pdf.getWidth() - pdf.getCanvasWidth()) / 2) + fx * pdf.getCanvasWidth()) - pdf.getScrollX();
        float y = (float) (Math.max(0, (pdf.getHeight() - pdf.getCanvasHeight()) / 2) + fy * pdf.getCanvasHeight()) - pdf.getScrollY();
        long now = SystemClock.uptimeMillis();
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN with the same down time, so the pair reads as one short tap.
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the looper 1 s ahead so the single-tap confirmation fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the double-tap wait
    }

    /** The first view shown under root that shows text (a TextView's text, or an icon's description). */
    private static View withText(View root, String text) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A TextView with empty text falls back to its content description, so an icon button can
        // match by description.
        CharSequence shown = root instanceof TextView && ((TextView) root).length() > 0
                ? ((TextView) root).getText() : root.getContentDescription();
        // The match must be exact and is case-sensitive.
        if (shown != null && text.contentEquals(shown)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A JSON value as Dart's standard codec hands it over: maps, lists, numbers, strings, booleans, null. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            // The map is a HashMap, so key order from the file is not kept.
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        // opt() also returns null for a key that is absent, so a missing "arguments" is sent as
        // null.
        return json == JSONObject.NULL ? null : json;
    }

    /** The one reply a call got. */
    public static class Reply implements MethodChannel.Result {
        /**
         * The sentinel that await() polls for.
         */
        public String kind = "no reply";
        public Object value;
        /** Once set (the call was printed), a reply arriving later is printed under this name. */
        public String later;

        private void arrived() {
            if (later != null) {
                System.out.println("Dart <- later reply to " + later + ": " + this);
            }
        }

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
            arrived();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode + ": " + errorMessage;
            arrived();
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
            arrived();
        }

        @Override
        public String toString() {
            // Example output: "success 42", or just "notImplemented" when there is no value.
            return kind + (value == null ? "" : " " + value);
        }
    }
}
