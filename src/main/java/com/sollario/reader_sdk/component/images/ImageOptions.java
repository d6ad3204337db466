package com.sollario.reader_sdk.component.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.ContentOptions;

/**
 * How an image is loaded and shown: drawables (or resources) while loading, when there is no
 * url and on error, their scale types, and whether to use the memory cache or look for the image
 * on disk first.
 */
public class ImageOptions extends ContentOptions {

    public Drawable placeholder;
    public Drawable fallback;
    public Drawable error;
    /**
     * Transparent colour resources by default, so nothing visible shows while loading, without a
     * url or on error unless a caller sets one.
     */
    public int placeholderResource = android.R.color.transparent;
    public int fallbackResource = android.R.color.transparent;
    public int errorResource = android.R.color.transparent;
    public ImageView.ScaleType placeholderScaleType;
    public ImageView.ScaleType loadedScaleType;
    public ImageView.ScaleType errorScaleType;
    /**
     * Memory cache on by default. checkForDownloaded and isEncrypted start false.
     */
    public boolean useMemCache = true;
    public boolean checkForDownloaded;
    public boolean isEncrypted;
}
