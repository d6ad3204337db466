/*
 * Builds an intent for a named activity class: ACTION_MAIN without data, or ACTION_VIEW with a
 * parsed data URI, plus string extras. It drives the activity through setup under Robolectric and
 * drains the main looper. show then prints the visible view tree from the decor view down and
 * draws that view into a PNG named after the activity's simple class name. launch reads the
 * activity, data and extras system properties and chains start and show, while FeedHost and
 * ScreensTour call start or show on their own.
 */
package tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a manifest activity under Robolectric the way Android would (intent, create, start, resume),
 * prints what its screen shows and writes a screenshot to target/screenshots/. Not a test: run it as
 *   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dactivity=CLASS [-Ddata=URI] [-Dextras=k=v,k=v]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Activity activity = start(System.getProperty("activity"), System.getProperty("data"), System.getProperty("extras"));
        show(activity);
    }

    /** Starts the activity with an intent built from a data URI and "k=v,k=v" extras (either may be null). */
    public static Activity start(String className, String data, String extras) throws Exception {
        if (className == null) {
            throw new IllegalArgumentException("-Dactivity=<activity class from the manifest> is required");
        }
        // Without a data URI the intent looks like a launcher start, and with one like a link
        // opening the app.
        Intent intent = new Intent(data == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        intent.setClassName(RuntimeEnvironment.getApplication(), className);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                // The limit of 2 keeps any later '=' in the value, so "q=a=b" gives key q and
                // value "a=b", and a pair with no '=' gets an empty string.
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        // setup takes the activity through create, start, post-create, resume and visible; the
        // idle afterwards runs the work those steps posted to the main looper.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Prints the activity's views and writes its screenshot. */
    public static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getName() + " shows:");
        View root = activity.getWindow().getDecorView();
        print(root, "  ", true);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        // A view not yet laid out can have a width or height of 0, which createBitmap rejects, so
        // each side is raised to at least 1 pixel.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent, boolean root) {
        // The root is printed even when it is hidden, so the tree always has a first line, while a
        // hidden child is skipped with its whole subtree.
        if (!root && view.getVisibility() != View.VISIBLE) {
            return;
        }
        String what = view.getClass().getSimpleName();
        // A TextView with empty text prints only its class name, and a WebView adds the URL its
        // Robolectric shadow last recorded as loaded.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            what += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            what += " " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down is indented two more spaces than its parent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ", false);
            }
        }
    }
}
