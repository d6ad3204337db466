/*
 * Implements the styling contract by holding the app's primary and secondary typefaces and a
 * name-to-file-path map of extra fonts kept by the fonts handler. initFonts stores the application
 * context and loads the bundled primary and secondary fonts. It then creates the handler and
 * replaces those fonts with files whose paths were persisted in the customFonts preferences.
 * loadFont later resolves a named font from that map, from a flutter_assets path, or by
 * downloading it into the cache directory and persisting its path for the next initFonts. Failures
 * are wrapped in a ContentException, reported through ReaderManager and, where a listener exists,
 * passed to its failed callback.
 */
package com.sollario.reader_sdk.component.styling;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.sollario.fonts.FontCache;
import com.sollario.fonts.FontsHandler;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.listener.FontLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.utilities.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class PSStylingManager implements IStylingManager {

    public static final String TAG = PSStylingManager.class.getSimpleName();

    /**
     * Keys for the two built-in font slots. Their strings are the map and preference keys read by
     * initFonts and matched case-insensitively by getFont and loadFont.
     */
    public static enum FONT_NAME{
        PRIMARY("primary"),
        SECONDARY("secondary");

        private final String mFontName;

        FONT_NAME(String fontName){
            mFontName = fontName;
        }

        public String getFontName(){
            return mFontName;
        }
    }

    /**
     * Preferences file mapping font names to the canonical paths of downloaded font files.
     */
    protected static final String FILE_FONTS = "customFonts";

    protected Context mContext;
    protected Typeface mPrimaryFont;
    protected Typeface mSecondaryFont;

    protected IDownloadsManager mDownloadsManager;
    /**
     * Created by initFonts, which also sets mContext. Its map holds every persisted or downloaded
     * name-to-path entry, and getFont for custom names, loadFont and saveCustomFont need both set.
     */
    protected FontsHandler mFontsHandler;

    public PSStylingManager(IDownloadsManager downloadsManager) {
        mDownloadsManager = downloadsManager;
    }

    @Override
    public void loadPrimaryFont(Context context) {
        try {
            mPrimaryFont = ResourcesCompat.getFont(context, R.font.primary);
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public Typeface getPrimaryFont() {
        return mPrimaryFont;
    }

    @Override
    public void loadSecondaryFont(Context context) {
        try {
            mSecondaryFont = ResourcesCompat.getFont(context, R.font.secondary);
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public Typeface getSecondaryFont() {
        return mSecondaryFont;
    }

    @Override
    public void initFonts(Application application) {
        try {
            this.mContext = application;

            // Bundled resource fonts are loaded first so they remain in place when a persisted
            // path cannot be turned into a typeface below.
            loadPrimaryFont(application);

            loadSecondaryFont(application);

            this.mFontsHandler = new FontsHandler(application);

            SharedPreferences prefs = application.getSharedPreferences(FILE_FONTS, Context.MODE_PRIVATE);
            Map prefValues = prefs.getAll();
            if(!prefValues.isEmpty()){
                // Every persisted entry, not just the two slots, is copied in. Any font downloaded
                // in an earlier session is therefore found by getFont and skips the download in
                // loadFont.
                mFontsHandler.mFontsMap.putAll(prefValues);
                if(mFontsHandler.mFontsMap.containsKey(FONT_NAME.PRIMARY.getFontName())) {
                    Typeface primaryFont = FontCache.get(mFontsHandler.mFontsMap.get(FONT_NAME.PRIMARY.getFontName()), mContext, false);
                    if(primaryFont != null){
                        mPrimaryFont = primaryFont;
                    }
                }
                if(mFontsHandler.mFontsMap.containsKey(FONT_NAME.SECONDARY.getFontName())) {
                    Typeface secondaryFont = FontCache.get(mFontsHandler.mFontsMap.get(FONT_NAME.SECONDARY.getFontName()), mContext, false);
                    if(secondaryFont != null){
                        mSecondaryFont = secondaryFont;
                    }
                }
            }
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public Typeface getFont(String fontName) {
        // The two slot names are checked first, case-insensitively, and return the current fields.
        // Any other name needs an exact key in the map and is rebuilt through FontCache from its
        // stored path; an unknown name gives null.
        if(FONT_NAME.PRIMARY.getFontName().equalsIgnoreCase(fontName)){
            return  mPrimaryFont;
        }else if(FONT_NAME.SECONDARY.getFontName().equalsIgnoreCase(fontName)){
            return  mSecondaryFont;
        }else if(mFontsHandler.mFontsMap.containsKey(fontName)){
            return FontCache.get(mFontsHandler.mFontsMap.get(fontName), mContext, false);
        }
        return null;
    }

    @Override
    public void loadFont(final String name, String url, final FontLoadListener listener) {
        try{
            ThreadUtils.checkForUiThread();

            // A null or empty name or url reports failed with a null exception and does nothing
            // else.
            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)){
                // A name already in the map returns its stored font at once and ignores url, so a
                // different url for the same name is never fetched. This branch leaves the slot
                // fields unchanged.
                if(mFontsHandler.mFontsMap.containsKey(name)){
                    if (listener != null) {
                        listener.fontLoaded(
                                FontCache.get(
                                        mFontsHandler.mFontsMap.get(name),
                                        mContext,
                                        false));
                    }
                }else{
                    // Paths under flutter_assets are read from the app's assets, first through
                    // FontCache and then directly. The result may fill a slot but is neither added
                    // to the map nor persisted, so initFonts does not restore it.
                    if(url.startsWith("flutter_assets")){
                        Typeface font = FontCache.get(url, mContext, true);
                        if(font == null){
                            font = Typeface.createFromAsset(mContext.getAssets(), url);
                        }
                        if(FONT_NAME.PRIMARY.getFontName().equalsIgnoreCase(name)){
                            mPrimaryFont = font;
                        }else if(FONT_NAME.SECONDARY.getFontName().equalsIgnoreCase(name)){
                            mSecondaryFont = font;
                        }
                        if (listener != null) {
                            listener.fontLoaded(font);
                        }
                    }else {
                        ContentOptions options = new ContentOptions();
                        options.cacheStrategy = "prefer_cache";
                        mDownloadsManager.download(mContext, url, options, new IDownloadsManager.IDownloaderListener() {
                            @Override
                            public void downloadComplete(final String url, final CachedObject response, GenericRequest<?> request) {
                                try {
                                    // The font name is used as the file name in the cache
                                    // directory, so reloading the same name overwrites the earlier
                                    // file.
                                    File file = new File(mContext.getCacheDir() + "/" + name);
                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        fos.write(response.data, 0, response.data.length);
                                        fos.flush();
                                    }
                                    // The try-with-resources block has written and closed the file
                                    // before FontCache reads it. Its canonical path is also the
                                    // value stored in the map and preferences.
                                    Typeface font = FontCache.get(file.getCanonicalPath(), mContext, false);
                                    mFontsHandler.mFontsMap.put(name, file.getCanonicalPath());
                                    if (FONT_NAME.PRIMARY.getFontName().equalsIgnoreCase(name)) {
                                        mPrimaryFont = font;
                                    } else if (FONT_NAME.SECONDARY.getFontName().equalsIgnoreCase(name)) {
                                        mSecondaryFont = font;
                                    }
                                    // Persisting comes last, so any failure above skips saving,
                                    // reports the error and calls failed instead.
                                    saveCustomFont(name, file.getCanonicalPath());
                                    if (listener != null) {
                                        listener.fontLoaded(font);
                                    }
                                } catch (Throwable throwable) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(throwable);
                                    ReaderManager.reportError(ce);

                                    if (listener != null) {
                                        listener.failed(ce);
                                    }
                                }
                            }

                            @Override
                            public void failed(String url, GenericRequest<?> request, ContentException optionalException) {
                                if (listener != null) {
                                    // The downloader's exception is passed on unchanged.
                                    listener.failed(optionalException);
                                }
                            }
                        });
                    }
                }
            }else{
                if (listener != null) {
                    listener.failed(null);
                }
            }
        }catch (Throwable t) {
            // Any throwable from the synchronous part lands here, is reported and is sent to
            // failed. Examples are a missing asset or a handler not yet created by initFonts.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
            if (listener != null) {
                listener.failed(ce);
            }
        }
    }

    /**
     * Stores name to path in the customFonts preferences with apply, which updates memory at once
     * and writes to disk in the background. initFonts reads these entries back on the next start.
     */
    protected void saveCustomFont(String name, String filePath) {
        try {
            mContext.getSharedPreferences(FILE_FONTS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(name, filePath)
                    .apply();
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public void setViewTint(View view, int colour) {

        try {
            // Only an ImageView is tinted; other views are left unchanged. SRC_ATOP paints the
            // colour over the drawn pixels while keeping the image's own alpha, so transparent
            // areas stay transparent.
            if(view instanceof ImageView) {
                ((ImageView)view).setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public Color getFontColour(TextView tv) {
        return null;
    }

    @Override
    public void installAllFonts() {

    }

    @Override
    public Typeface[] listFonts() {
        return new Typeface[0];
    }
}
