/*
 * Contract for image loading on Glide. Urls load into ImageViews, optionally with ImageOptions and
 * a ByteContent listener, and data strings become drawables. Placeholder, fallback and error
 * images are each set by url and fetched either as a drawable or through a listener.
 */
package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener;
import com.sollario.reader_sdk.component.object.content.ByteContent;

/**
 * Loads images into views and drawables (PSImageManager, on Glide).
 */
public interface IImageManager {
    void loadImage(ImageView view, String url);
    void loadImage(ImageView view, String url, ImageOptions options);
    void loadImage(ImageView view, String url, IContentListener<ByteContent> listener);
    void loadImage(ImageView view, String url, ImageOptions options, IContentListener<ByteContent> listener);
    Drawable getDrawable(Context context, String data);
    Drawable getDrawable(Context context, String data, IContentListener<ByteContent> listener);
    /**
     * Downloads without a target view and hands the bytes to the listener as ByteContent.
     */
    void downloadImage(Context context, String url, IContentListener<ByteContent> imageContentListener);
    String getPlaceHolderUrl();
    void setPlaceHolderUrl(String url);
    Drawable getPlaceHolderDrawable();
    String getFallbackUrl();
    void setFallbackUrl(String url);
    void loadFallbackDrawable(IContentListener<ByteContent> listener);
    Drawable getFallbackDrawable();
    String getErrorUrl();
    void setErrorUrl(String url);
    void loadErrorDrawable(IContentListener<ByteContent> listener);
    Drawable getErrorDrawable();
    /**
     * Takes Glide's own RequestOptions and RequestListener, so callers of this method depend on
     * Glide types directly.
     */
    void loadBytesAsDrawable(byte[] bytes, RequestOptions requestOptions, RequestListener<Drawable> listener);
    void loadPlaceHolder(IContentListener<ByteContent> listener);
    /**
     * tintColor is an int color applied to the target view.
     */
    void tint(ImageView target, int tintColor);
}
