/*
 * Declares the styling contract that reader components use for fonts and view tinting, plus static
 * colour helpers that need no instance. The helpers convert between hex strings and packed ARGB
 * ints, scale channels to lighten or darken a colour, and classify a colour as dark by weighted
 * luminance. Conversion failures never propagate. They fall back to a fixed value, and apart from
 * plain parse errors in the first converter, they are wrapped in a ContentException and reported
 * through ReaderManager.
 */
package com.sollario.reader_sdk.component.styling;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.FontLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;

public interface IStylingManager {

    public static final String TAG = IStylingManager.class.getSimpleName();

    public static final String WHITE_HEX = "#FFFFFF";
    public static final String BLACK_HEX = "#000000";

    public void loadPrimaryFont(Context context);
    public Typeface getPrimaryFont();
    public void loadSecondaryFont(Context context);
    public Typeface getSecondaryFont();

    public void initFonts(Application context);
    public Typeface getFont(String fontName);
    public void loadFont(String name, String url, FontLoadListener listener);
    public Typeface[] listFonts();
    public void installAllFonts();

    public void setViewTint(View view, int colour);
    public Color getFontColour(TextView tv);

    static int colorHexStringToColorInt(String hex) {
        // Opaque black is the fallback returned whenever parsing fails.
        int result = 0xff000000;
        try {
            result = Color.parseColor(hex);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException iae) {
            // Malformed input is only logged; any other throwable goes to the reporting branch
            // below.
            Log.w(IStylingManager.class.getSimpleName(), "Unable to parse color: [" + hex + "]");
        } catch (Throwable e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.reportError(ce);
        }
        return result;
    }
    static int colorHexStringToColorIntOrInvalid(String hex) {
        // Zero is returned for null or empty input and for any parse failure, rather than the
        // opaque black used by the converter above.
        int result = 0;
        try {
            if (!TextUtils.isEmpty(hex)) {
                result = Color.parseColor(hex);
            }
        } catch (Throwable e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.reportError(ce);
        }
        return result;
    }
    /**
     * Keeps alpha and scales each of red, green and blue by (1 + factor) or (1 - factor), clamped
     * to 0..255. For example, red 200 with factor 0.2 becomes 240 when lightening and 160 when
     * darkening. A zero channel stays zero when lightened, since the change is proportional.
     */
    static int manipulateColor(boolean lighten, int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        if (lighten) {
            return Color.argb(a,
                    lightenColor(r, factor),
                    lightenColor(g, factor),
                    lightenColor(b, factor));
        } else {
            return Color.argb(a,
                    darkenColor(r, factor),
                    darkenColor(g, factor),
                    darkenColor(b, factor));
        }

    }
    static int darkenColor(int color_int, double factor){
        return (int) Math.max(color_int-(color_int*factor),0.0);
    }

    static int lightenColor(int color_int, double factor){
        return (int) Math.min(color_int+(color_int*factor),255.0);
    }
    static boolean isColorDark(int color){
        // Darkness is one minus the 0.299/0.587/0.114 weighted luminance divided by 255, with
        // alpha ignored. Pure red gives about 0.70 (dark), while grey 128 gives about 0.498
        // (light).
        double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }
    static String colorIntToHexString(int color) {
        try {
            // Masking drops alpha so a successful result has six uppercase hex digits, e.g.
            // 0x80FF8800 gives #FF8800.
            return String.format("#%06X", (0xFFFFFF & color));
        } catch (Throwable e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.reportError(ce);
            return BLACK_HEX;
        }
    }
}
