package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers of the reader: debug flag, toasts, url checks and the last-modified ("lm") part of
 * content urls.
 */
public class PSUtils {

    /** Name of the url query parameter that carries the content's last-modified date. */
    public static final String LAST_MODIFIED_PARAM = "lm";
    /** Joins the ids of a spread's pages (see insertSeparator). */
    public static final String ID_SEPARATOR = "{|}";

    /**
     * Reads the field on each call, so it sees whatever ReaderManager set after start-up.
     */
    public static boolean isDebug() {
        return Consts.isDebug;
    }

    /** Shows a short toast. */
    public static void displayToast(final Context context, final String message) {
        displayToast(context, message, Toast.LENGTH_SHORT);
    }

    /** Shows a toast of the given length (Toast.LENGTH_*) on the main thread, when ReaderManager.displayToasts allows it. */
    public static void displayToast(final Context context, final String message, final int length) {
        // No context, empty text, or toasts turned off: nothing is shown.
        if (context == null || TextUtils.isEmpty(message) || !ReaderManager.displayToasts) {
            return;
        }
        // The application context is used so a toast posted for later doesn't hold on to an
        // activity that may be gone by then.
        Runnable show = () -> Toast.makeText(context.getApplicationContext(), message, length).show();
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new android.os.Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static boolean isValidUrl(String url) {
        // Patterns.WEB_URL also accepts links with no scheme, such as example.com, so the prefix
        // checks limit it to http and https.
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isValidString(String string) {
        // Null, empty and whitespace-only text all count as invalid.
        return string != null && !TextUtils.isEmpty(string.trim());
    }

    /**
     * The video id of a YouTube link (youtube.com/watch?v=ID, youtu.be/ID, youtube.com/embed/ID),
     * or "" when the link has none.
     */
    public static String getVideoIdFromYoutubeLink(String link) {
        // The first match anywhere in the link wins. An id needs at least six letters, digits, _
        // or -. A null link is read as "" and gives "".
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(?:v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]{6,})").matcher(link != null ? link : "");
        return matcher.find() ? matcher.group(1) : "";
    }

    /** True when the context is (or wraps) an activity that is finishing or destroyed. */
    public static boolean isDestroyed(Context context) {
        // Unwraps ContextWrappers until it reaches an Activity or a context that is not a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        // A context that is not an activity, such as the application, never counts as destroyed;
        // only null does.
        return context == null;
    }

    public static int getLayoutDirectionFromConfigSetting(boolean rightToLeft) {
        return rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    /** The date text content urls carry for a last-modified time (ms), in UTC. */
    public static String convertTimeStampToDate(long timestamp) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call. Locale.US keeps the
        // digits ASCII. Example: 0 gives 19700101000000.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    /** The url without its "lm=<lastModifiedDate>" query parameter. */
    public static String stripLastModified(String url, String lastModifiedDate) {
        if (url == null || lastModifiedDate == null) {
            return url;
        }
        String param = LAST_MODIFIED_PARAM + "=" + lastModifiedDate;
        // The order matters. With lm=X, "a?lm=X&b=1" must become "a?b=1"; if "?lm=X" were removed
        // first it would leave "a&b=1". "a?b=1&lm=X" and "a?lm=X" are handled by the next two
        // steps.
        return url.replace("?" + param + "&", "?")
                .replace("&" + param, "")
                .replace("?" + param, "");
    }

    /** The two ids joined by ID_SEPARATOR (a spread's id). */
    public static String insertSeparator(String first, String second) {
        // Example: "a" and "b" give "a{|}b".
        return first + ID_SEPARATOR + second;
    }

    /** Asks which page of a spread an action is for: the left or the right one. */
    public static void showSelectPageDialog(FragmentActivity activity, String message, String left, String right, final PageSelectedListener listener, ViewGroup root) {
        // A finishing activity can't show a dialog, so nothing is asked then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Left is the negative button and right the positive one. Cancelling the dialog calls
        // neither listener.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(left, (dialog, which) -> listener.leftPageSelected())
                .setPositiveButton(right, (dialog, which) -> listener.rightPageSelected())
                .show();
    }
}
