/*
 * Loads images into ImageViews and fetches raw image bytes for the reader. It combines an
 * in-memory bitmap LruCache, the cache manager's stored objects, the content manager's fetch and
 * Glide for decoding and display. A public loadImage call runs on PSThreadManager and first shows
 * a placeholder. It then tries the memory cache, the cache manager (when checkForDownloaded is
 * set), the content manager, or a drawable resource named by the url, and routes every outcome
 * through one wrapped listener. The private loadImage builds the Glide request, sizing byte images
 * to the screen, and only starts it on the UI-thread queue while the view's tag_imageUrl still
 * equals the url. Placeholder, fallback and error drawables can also be downloaded from set urls
 * and kept in fields for later use.
 */
package com.sollario.reader_sdk.component.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.encryption.IEncryptionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.glide.GlideApp;
import com.sollario.reader_sdk.component.images.glide.GlideRequest;
import com.sollario.reader_sdk.component.images.glide.GlideRequests;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;

/**
 * Shared state used by every request: mMemCache holds decoded bitmaps keyed by url or view tag,
 * mDefaultRequestOptions is the base for every Glide request, and mScreenSize caps decoded byte
 * images.
 */
public class PSImageManager implements IImageManager {

    /**
     * Used as the log tag and as the source name in every ContentException this class reports.
     */
    static final String TAG = "PS_" + PSImageManager.class.getSimpleName();

    /**
     * Package-private, unlike the other collaborators, so code in the same package can replace
     * them.
     */
    ICacheManager mCacheManager;
    IContentManager mContentManager;

    private IEncryptionManager mEncryptionManager;
    private final Application mApplication;
    /**
     * Keys are image urls or view tags and values are decoded bitmaps; its capacity and entry
     * sizes are counted in kilobytes by the sizeOf override below.
     */
    private final LruCache<String, Bitmap> mMemCache;
    /**
     * Built once in the constructor; the private loadImage and loadBytesAsDrawable set it as the
     * default for every request before layering per-call options on top.
     */
    private RequestOptions mDefaultRequestOptions;

    /**
     * Read by the sizing code as two values: index 0 is compared with image width and index 1 with
     * image height.
     */
    private int[] mScreenSize;
    /**
     * The three url fields are set through the setters, and the matching Drawable fields are
     * filled by downloadImageResource when that url's download succeeds.
     */
    protected String mPlaceHolderUrl;
    protected Drawable mPlaceHolder;
    protected String mFallbackUrl;
    protected Drawable mFallback;

    protected String mErrorUrl;
    protected Drawable mError;

    public PSImageManager(Application application, IContentManager contentManager, IEncryptionManager encryptionManager, ICacheManager cacheManager) {
        mApplication = application;
        mCacheManager = cacheManager;
        mContentManager = contentManager;
        mEncryptionManager = encryptionManager;

        // One eighth of the heap limit, in kilobytes. For example, a 256 MB maxMemory gives
        // 268435456 / 1024 / 8 = 32768, so the cache holds about 32 MB of bitmaps.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L / 8L);
        // Overriding sizeOf makes the LruCache limit a kilobyte budget rather than an entry count;
        // least recently used bitmaps are evicted once the sum passes cacheSize.
        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String s, Bitmap bitmap) {
                try {
                    // A 1080x1920 ARGB_8888 bitmap has 8294400 bytes, so it counts as 8100. A
                    // 10x10 one has 400 bytes, which divides down to 0 and is raised to 1, so each
                    // entry costs at least one unit.
                    int kb = bitmap.getByteCount() / 1024;
                    if (kb == 0) {
                        kb = 1;
                    }
                    return kb;
                } catch (Throwable throwable) {
                    ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    e.setInternalException(throwable);
                    ReaderManager.reportError(e);
                }
                // Reached only after an exception in sizeOf; the entry then counts as zero toward
                // the budget.
                return 0;
            }
        };


        // A failure here is reported and swallowed, so construction still finishes, with
        // mScreenSize and mDefaultRequestOptions left null.
        try {
            mScreenSize = DeviceUtils.getScreenSize(mApplication);
            mCacheManager = cacheManager;
            mContentManager = contentManager;
            mEncryptionManager = encryptionManager;


            // Glide's own disk and memory caching are turned off for all requests built from these
            // defaults, so repeat loads rely on mMemCache and the cache manager instead.
            mDefaultRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true);

        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }


    /**
     * Inserts only when the key has no entry, so the first bitmap stored for a key stays and later
     * ones are dropped until it is evicted. Errors are reported to ReaderManager and not thrown.
     */
    public void addToMemCache(String key, Bitmap bitmap) {
        try {
            // synchronize on the memCache to ensure that the write operation happens
            // in a thread safe manner. otherwise corrupt data might be given out by
            // the get method (which is also synchronized)
            synchronized (mMemCache) {
                // only add to the cache if its not already there
                if (getBitmapFromMemCache(key) == null) {
                    // set the passed image to the cache with the given data key
                    mMemCache.put(key, bitmap);
                }
            }
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }

    /**
     * Used so we don't set an image for the wrong view
     */
    public boolean checkTag(View view, String url) {
        try {
            // Compares by equals with the tag stored under tag_imageUrl. A view whose tag was
            // never set gets false, so callers must tag the view with the url before loading, or
            // no image is requested for it.
            Object tag = view.getTag(R.id.tag_imageUrl);
            if (tag != null) {
                if (tag.equals(url)) {
                    return true;
                } else {
                    Log.e(TAG, "Tag does not match: " + url);
                }
            } else {
                Log.e(TAG, "Missing tag on image, expected: " + url);
            }
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
        return false;
    }


    /**
     * Returns null on a miss. A hit also marks the entry as most recently used in the LruCache.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemCache.get(key);
    }

    /**
     * Delegates with a fresh ImageOptions and no listener; errors are reported rather than thrown.
     */
    @Override
    public void loadImage(final ImageView view, final String url) {
        try {
            loadImage(view, url, new ImageOptions());
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }


    /**
     * Same as the four-argument form with a null listener, so outcomes are only visible on the
     * view.
     */
    @Override
    public void loadImage(final ImageView view, final String url, ImageOptions options) {
        try {
            loadImage(view, url, options, null);
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }

    /**
     * Uses a fresh ImageOptions, so all option defaults apply while the caller still receives the
     * outcome.
     */
    @Override
    public void loadImage(final ImageView view, final String url, IContentListener<ByteContent> listener) {
        try {
            loadImage(view, url, new ImageOptions(), listener);
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }

    /**
     * Returns at once; the lookup runs as a task on PSThreadManager and results reach the listener
     * later. Order inside the task: tag check, placeholder, memory cache, then cache manager or
     * content manager for valid urls, or a drawable resource for any other string.
     */
    @Override
    public void loadImage(final ImageView view, final String url, final ImageOptions options, final IContentListener<ByteContent> listener) {
        PSThreadManager.getInstance().submit(() -> {

            // For each of the three drawables, an explicit Drawable on the options wins over the
            // resource id.
            final Drawable placeholderDrawable = options.placeholder != null ? options.placeholder : ContextCompat.getDrawable(mApplication, options.placeholderResource);
            final Drawable fallbackDrawable = options.fallback != null ? options.fallback : ContextCompat.getDrawable(mApplication, options.fallbackResource);
            final Drawable errorDrawable = options.error != null ? options.error : ContextCompat.getDrawable(mApplication, options.errorResource);

            // These per-call options are applied over mDefaultRequestOptions in the private
            // loadImage, so Glide shows the placeholder while loading and the error drawable when
            // a request fails.
            final RequestOptions requestOptions = new RequestOptions()
                    .fallback(fallbackDrawable)
                    .error(errorDrawable)
                    .placeholder(placeholderDrawable);

            // Every outcome goes through this wrapper. deliverContent forwards to the caller's
            // listener when there is one, and failed first asks for fallbackDrawable to be shown
            // on the view and then forwards the exception. Exceptions thrown by the caller's
            // listener are reported, not rethrown.
            final IContentListener<ByteContent> wrappedListener = new IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent content) {
                    try {
                        if (listener != null) {
                            listener.deliverContent(content);
                        }
                    } catch (Throwable throwable) {
                        ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        e.setInternalException(throwable);
                        ReaderManager.reportError(e);
                    }

                }

                @Override
                public void failed(ContentException exception) {
                    try {
                        // When fallbackDrawable is null, the private loadImage matches no data
                        // type and starts no request, so only the listener call follows.
                        loadImage(view, url, requestOptions, options, fallbackDrawable, null);
                        if (listener != null) {
                            listener.failed(exception);
                        }
                    } catch (Throwable throwable) {
                        ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        e.setInternalException(throwable);
                        ReaderManager.reportError(e);
                    }

                }
            };

            try {

                // A mismatched or missing tag skips the whole load, and in that case neither the
                // view nor the listener hears anything.
                if (checkTag(view, url)) {

                    // The placeholder is shown through its own Glide request before any fetching
                    // starts, so it appears even when the real image takes a while.
                    if (placeholderDrawable != null) {
                        loadImage(view, url, requestOptions, options, placeholderDrawable, null);
                    }

                    // The memory cache is consulted only with useMemCache; a hit skips every fetch
                    // and goes to the bitmap branch at the end of this block.
                    final Bitmap bitmap = options.useMemCache ? getBitmapFromMemCache(url) : null;
                    if (bitmap == null) {
                        // Receives bytes from either the cache manager or the content manager and
                        // turns them into a Glide request, or into a failure for null content or
                        // null bytes.
                        final IContentListener<ByteContent> contentListener =
                                new IContentListener<ByteContent>() {
                                    @Override
                                    public void deliverContent(ByteContent content) {
                                        try {
                                            if (content != null) {
                                                final byte[] data = content.getContent();
                                                if (data != null) {
                                                    // The bytes may still be encrypted here; the private
                                                    // loadImage decrypts them when options.isEncrypted
                                                    // is set.
                                                    loadImage(view, url, requestOptions, options, data, new RequestListener<Bitmap>() {
                                                        @Override
                                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                            try {
                                                                if (wrappedListener != null) {
                                                                    // A decode or load failure is reported as
                                                                    // CONNECTION_ERROR with Glide's exception attached;
                                                                    // going through wrappedListener also puts the
                                                                    // fallback on the view.
                                                                    wrappedListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                                                }
                                                            } catch (Throwable throwable) {
                                                                ContentException e1 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                                e1.setInternalException(throwable);
                                                                ReaderManager.reportError(e1);
                                                            }
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Bitmap resource, Object model,
                                                                                       Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                            try {
                                                                // The private loadImage calls into(view), so Glide
                                                                // passes a ViewTarget here. The cache key is the
                                                                // view's tag at this moment, and an empty tag means
                                                                // nothing is cached and nothing is delivered.
                                                                if (target instanceof ViewTarget) {
                                                                    ViewTarget<?, ? extends Bitmap> viewTarget = (ViewTarget<?, ? extends Bitmap>) target;
                                                                    String imageUrlTag = (String) viewTarget.getView().getTag(R.id.tag_imageUrl);
                                                                    if (!TextUtils.isEmpty(imageUrlTag)) {
                                                                        if (options.useMemCache) {
                                                                            // Stored under the tag rather than the url, so a
                                                                            // later call for the same url finds the bitmap only
                                                                            // if the tag was that url.
                                                                            addToMemCache(imageUrlTag, Bitmap.createBitmap(resource));
                                                                        }

                                                                        if (wrappedListener != null) {
                                                                            // The caller gets the ByteContent as fetched. The
                                                                            // decryption in the private loadImage only replaces
                                                                            // that method's local array, not this content.
                                                                            wrappedListener.deliverContent(content);
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Throwable throwable) {
                                                                ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                                e.setInternalException(throwable);
                                                                ReaderManager.reportError(e);
                                                            }

                                                            // Returning false lets Glide go on to set the bitmap
                                                            // on the view.
                                                            return false;
                                                        }
                                                    });
                                                } else {
                                                    if (wrappedListener != null) {
                                                        // Content that arrives without bytes is treated as
                                                        // an invalid image rather than retried.
                                                        wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                                    }
                                                }
                                            } else if (wrappedListener != null) {
                                                wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                            }

                                        } catch (Throwable throwable) {
                                            // An unexpected exception is reported and then
                                            // surfaces to the caller as an UNKNOWN failure.
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                            if (wrappedListener != null) {
                                                wrappedListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                            }
                                        }

                                    }

                                    @Override
                                    public void failed(ContentException exception) {
                                        try {
                                            // The fallback is put straight on the view here,
                                            // without a tag check. wrappedListener.failed then
                                            // requests the same fallback through Glide, and that
                                            // request does check the tag.
                                            if (fallbackDrawable != null) {
                                                PSThreadManager.getInstance().submitOnUiThread(() -> {
                                                    if (view != null) {
                                                        view.setImageDrawable(fallbackDrawable);
                                                    }
                                                });
                                            }

                                            Log.e(TAG, "Failed to load image: " + url);
                                            if (wrappedListener != null) {
                                                wrappedListener.failed(exception);
                                            }
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }

                                    }
                                };
                        //Get content from the url, checking the cache first if asked to
                        if (PSUtils.isValidUrl(url)) {
                            // A null options or an unset checkForDownloaded goes straight to the
                            // content manager, with ContentOptions built from these options.
                            if (options == null || !options.checkForDownloaded) {
                                mContentManager.getImage(url, new ContentOptions(options), contentListener);
                            } else {
                                // Cached results are used only when they can be served at once;
                                // every other case below falls back to the content manager.
                                ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                    @Override
                                    public void success(CachedObject co) {
                                        if (co != null) {
                                            try {
                                                // An entry is usable if it has not expired, or if it
                                                // came from a zip regardless of expiry. Bytes held
                                                // in memory are used first, then bytes read from
                                                // disk when a directory path is recorded. The return
                                                // skips the network fetch below.
                                                if (!co.isExpired() || co.isFromZip()) {
                                                    co.setIsFromCache(true);
                                                    if (co.data != null) {
                                                        ByteContent content = new ByteContent(co);
                                                        contentListener.deliverContent(content);
                                                        return;
                                                    } else if (!TextUtils.isEmpty(co.getDirPath())) {
                                                        co.data = mCacheManager.getCachedBytesFromDisk(co);
                                                        if (co.data != null) {
                                                            ByteContent content = new ByteContent(co);
                                                            contentListener.deliverContent(content);
                                                            return;
                                                        }
                                                    }
                                                }
                                            } catch (Throwable throwable) {
                                                ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                e.setInternalException(throwable);
                                                ReaderManager.reportError(e);
                                            }
                                        }

                                        // Reached for a null object, an expired non-zip object, an
                                        // object with no bytes on memory or disk, or an exception
                                        // while reading it.
                                        try {
                                            mContentManager.getImage(url, new ContentOptions(options), contentListener);
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }
                                    }

                                    @Override
                                    public void failure(String reason, ContentException exception) {
                                        try {
                                            // A failed cache lookup is not reported to the caller;
                                            // it just leads to a content manager fetch.
                                            mContentManager.getImage(url, new ContentOptions(options), contentListener);
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }
                                    }
                                };
                                // The lookup's result, or its failure, arrives in cacheListener,
                                // which always ends in exactly one delivery or one content manager
                                // fetch.
                                mCacheManager.getCachedObjectByUrl(url, cacheListener);
                            }


                        }
                        //Get content from a drawable resource
                        else {
                            // A url that is not valid is looked up as a drawable resource name. If
                            // no such resource exists, wrappedListener is told it failed below.
                            Drawable drawable = getDrawable(view.getContext(), url, null);
                            // A resource has no bytes to hand over, so a successful load delivers
                            // null content to the caller.
                            if (drawable != null) {
                                loadImage(view, url, requestOptions, options, drawable, new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        try {
                                            if (wrappedListener != null) {
                                                wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG, e));
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>
                                            target, DataSource dataSource, boolean isFirstResource) {
                                        try {
                                            if (wrappedListener != null) {
                                                wrappedListener.deliverContent(null);
                                            }
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }

                                        return false;
                                    }
                                });
                            } else if (wrappedListener != null) {
                                // getDrawable was called with a null listener, so it reports
                                // nothing itself and the failure is raised here.
                                wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                            }
                        }

                    } else {
                        // Memory hit: the cached bitmap is loaded at its original size with no
                        // byte decoding. Success delivers null content because no bytes were
                        // fetched.
                        loadImage(view, url, requestOptions, options, bitmap, new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                try {
                                    if (wrappedListener != null) {
                                        // A failed load of a cached bitmap is also reported as
                                        // CONNECTION_ERROR, the same reason used for bytes that
                                        // fail to decode.
                                        wrappedListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    if (wrappedListener != null) {
                                        wrappedListener.deliverContent(null);
                                    }

                                } catch (Throwable throwable) {
                                    ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    e.setInternalException(throwable);
                                    ReaderManager.reportError(e);
                                }
                                return false;
                            }
                        });
                    }

                }
            } catch (
                    Throwable throwable) {
                // Any exception in the steps above is reported and then passed to wrappedListener,
                // which also tries to show the fallback.
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(throwable);
                ReaderManager.reportError(contentException);

                try {
                    wrappedListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                } catch (Throwable t) {
                    contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(t);
                    ReaderManager.reportError(contentException);
                }

            }

        });
    }

    /**
     * The runtime type of data picks the branch: byte[] is sized and maybe decrypted, Bitmap and
     * Drawable are loaded at original size, and any other value, including null, builds no
     * request. The listener must match the branch: a Bitmap listener for byte[] and Bitmap, a
     * Drawable listener for Drawable. view must be non-null, since its context is read first.
     */
    final void loadImage(final ImageView view, final String url, final RequestOptions requestOptions, final ImageOptions imageOptions, final Object data, final RequestListener<?> listener) {
        try {
            Context context = view.getContext();

            // A destroyed context or a changed tag ends the call with no request and no listener
            // callback.
            if (!PSUtils.isDestroyed(context)) {
                if (checkTag(view, url)) {
                    GlideRequest request = null;
                    // Defaults are set first and the per-call options are applied over them, so
                    // the caller's placeholder, fallback and error drawables take effect.
                    GlideRequests requests = GlideApp.with(context).setDefaultRequestOptions(mDefaultRequestOptions).applyDefaultRequestOptions(requestOptions);

                    if (data instanceof byte[]) {
                        //Loading bytes into the image view

                        byte[] bytes = (byte[]) data;
                        // The key comes from the page guid that PSEncryptionManager reads out of
                        // the url, so encrypted images need a url that carries one.
                        if (imageOptions != null && imageOptions.isEncrypted) {
                            //This data is encrypted; so decrypt it
                            bytes = mEncryptionManager.decryptImage(bytes, PSEncryptionManager.getDecryptionKey(PSEncryptionManager.getPageGuidFromUri(url)));
                        }
                        // With inJustDecodeBounds set, decodeByteArray fills only outWidth and
                        // outHeight and allocates no pixels.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        int height = options.outHeight;
                        int width = options.outWidth;
                        // Only images at least as wide or as tall as the screen are scaled. The
                        // side with the smaller screen-to-image ratio is pinned to the screen and
                        // the other side keeps the aspect ratio. For a 1080x1920 screen and a
                        // 2160x2880 image, 1080/2160 = 0.5 ≤ 1920/2880 ≈ 0.67, so the width
                        // becomes 1080 and the height becomes round(1080 × 1.333) = 1440.
                        if (width >= mScreenSize[0] || height >= mScreenSize[1]) { //Current Orientation
                            if ((float) mScreenSize[0] / width <= (float) mScreenSize[1] / height) {
                                double ratio = (double) height / width;
                                width = mScreenSize[0];
                                height = (int) Math.round(width * ratio);
                            } else {
                                height = mScreenSize[1];
                                // height already holds the screen height here, so the original
                                // height is read again from options.outHeight. For a 1080x1920
                                // screen and a 1000x3840 image, 1.08 > 0.5, so the height becomes
                                // 1920 and the width becomes round(1920 × 1000 / 3840) = 500.
                                width = (int) Math.round(height * ((double) width / options.outHeight));
                            }
                        }

                        // Bytes that can't be decoded leave outWidth and outHeight at -1 or 0.
                        // That gives no request, a log line and the listener's load failure.
                        if (width > 0 && height > 0) {

                            request = requests.asBitmap()
                                    .addListener((RequestListener<Bitmap>) listener)
                                    .load(bytes)
                                    .override(width, height);
                        } else {
                            Log.e(TAG, "loadImage - bitmap width: " + width + " height: " + height);
                            if (listener != null) {
                                listener.onLoadFailed(null, url, null, false);
                            }
                        }

                    } else if (data instanceof Bitmap) {
                        //Loading an existing bitmap into the imageview
                        Bitmap bitmap = (Bitmap) data;
                        // A recycled bitmap builds no request and produces no listener callback.
                        if (!bitmap.isRecycled()) {
                            request = requests.asBitmap()
                                    .addListener((RequestListener<Bitmap>) listener)
                                    .load(bitmap)
                                    .override(Target.SIZE_ORIGINAL);
                        }

                    } else if (data instanceof Drawable) {
                        //Loading an existing drawable into the imageview
                        Drawable drawable = (Drawable) data;

                        request = requests.asDrawable()
                                .addListener((RequestListener<Drawable>) listener)
                                .load(drawable)
                                .override(Target.SIZE_ORIGINAL);
                    }

                    if (request != null) {
                        // FIT_CENTER downsampling keeps the aspect ratio inside the override size,
                        // and the platform fade_in animation is used as the transition.
                        final GlideRequest finalRequest = request.downsample(DownsampleStrategy.FIT_CENTER)
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in));
                        // The context and tag are checked again inside the posted task, because
                        // the view can be rebound or its screen destroyed between building the
                        // request and running it.
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            try {
                                if (!PSUtils.isDestroyed(context)) {
                                    if (checkTag(view, url)) {
                                        finalRequest.into(view);
                                    }
                                }
                            } catch (Throwable throwable) {
                                ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                e.setInternalException(throwable);
                                ReaderManager.reportError(e);
                            }
                        });
                    }
                }
            }
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }

    @Override
    public Drawable getDrawable(Context context, String data) {
        return getDrawable(context, data, null);
    }

    /**
     * Given the name of a res/drawable resource, this will look up and return the correct drawable instance
     */
    @Override
    public Drawable getDrawable(Context context, String data, IContentListener<ByteContent> listener) {
        Drawable drawable = null;

        try {
            // getIdentifier returns 0 when the package has no drawable with that name. That case,
            // or a null drawable for a valid id, is reported to the listener when there is one.
            int id = context.getResources().getIdentifier(data, "drawable", context.getPackageName());
            if (id > 0) {
                drawable = ContextCompat.getDrawable(context, id);
                if (drawable == null && listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                }
            } else if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
            }
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }


        // Null when the lookup found nothing or threw; the caller's listener is never told of
        // success here, only of failure.
        return drawable;
    }

    /**
     * Fetches an image's bytes without showing them anywhere. The options are always a fresh
     * ImageOptions, so useMemCache and checkForDownloaded take their default values.
     * Results go straight to imageContentListener.
     */
    @Override
    public void downloadImage(Context context, String url, IContentListener<ByteContent> imageContentListener) {
        try {
            // Used below only for its useMemCache and checkForDownloaded flags and to build
            // ContentOptions.
            final ImageOptions options = new ImageOptions();

            PSThreadManager.getInstance().submit(() -> {
                try {
                    // A memory hit skips fetching and is re-encoded as PNG in the last branch
                    // below.
                    final Bitmap bitmap = options.useMemCache ? getBitmapFromMemCache(url) : null;
                    if (bitmap == null) {
                        // Passes fetched content through unchanged when it has bytes; null content
                        // or null bytes become an INVALID_IMAGE failure. Unlike loadImage, nothing
                        // is decoded or shown.
                        final IContentListener<ByteContent> contentListener = new IContentListener<ByteContent>() {
                            @Override
                            public void deliverContent(ByteContent content) {
                                try {
                                    if (content != null) {
                                        final byte[] data = content.getContent();
                                        if (data != null) {
                                            if (imageContentListener != null) {
                                                imageContentListener.deliverContent(content);
                                            }

                                        } else {
                                            if (imageContentListener != null) {
                                                imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                            }

                                        }
                                    } else if (imageContentListener != null) {
                                        imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                    }

                                } catch (Throwable throwable) {
                                    ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    e.setInternalException(throwable);
                                    ReaderManager.reportError(e);

                                    if (imageContentListener != null) {
                                        imageContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                    }
                                }

                            }

                            @Override
                            public void failed(ContentException exception) {
                                try {
                                    // Failures are logged and forwarded unchanged to the caller's
                                    // listener.
                                    Log.e(TAG, "Failed to load image: " + url);
                                    if (imageContentListener != null) {
                                        imageContentListener.failed(exception);
                                    }
                                } catch (Throwable throwable) {
                                    ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    e.setInternalException(throwable);
                                    ReaderManager.reportError(e);
                                }

                            }
                        };
                        //Get content from the url, checking the cache first if asked to
                        if (PSUtils.isValidUrl(url)) {
                            if (options == null || !options.checkForDownloaded) {
                                mContentManager.getImage(url, new ContentOptions(options), contentListener);
                            } else {
                                ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                    @Override
                                    public void success(CachedObject co) {
                                        if (co != null) {
                                            try {
                                                // Same acceptance rule as in loadImage: not expired,
                                                // or from a zip, with bytes held in memory or
                                                // readable from disk.
                                                if (!co.isExpired() || co.isFromZip()) {
                                                    co.setIsFromCache(true);
                                                    if (co.data != null) {
                                                        ByteContent content = new ByteContent(co);
                                                        contentListener.deliverContent(content);
                                                        return;
                                                    } else if (!TextUtils.isEmpty(co.getDirPath())) {
                                                        co.data = mCacheManager.getCachedBytesFromDisk(co);
                                                        if (co.data != null) {
                                                            ByteContent content = new ByteContent(co);
                                                            contentListener.deliverContent(content);
                                                            return;
                                                        }
                                                    }
                                                }
                                            } catch (Throwable throwable) {
                                                ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                e.setInternalException(throwable);
                                                ReaderManager.reportError(e);
                                                try {
                                                    if (imageContentListener != null) {
                                                        // Here an exception in the cache path reports
                                                        // failed, and no network fetch follows, so the
                                                        // listener gets one answer. The cache path in
                                                        // loadImage falls through to a network fetch instead.
                                                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                                                        return;
                                                    }
                                                } catch (Throwable t) {
                                                    e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                    e.setInternalException(t);
                                                    ReaderManager.reportError(e);
                                                }
                                            }
                                        }

                                        // Reached for an unusable entry, and also after an
                                        // exception when there is no caller listener to tell.
                                        try {
                                            mContentManager.getImage(url, new ContentOptions(options), contentListener);
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }

                                    }

                                    @Override
                                    public void failure(String reason, ContentException exception) {
                                        try {
                                            // A failed cache lookup falls back to the content
                                            // manager without telling the caller.
                                            mContentManager.getImage(url, new ContentOptions(options), contentListener);
                                        } catch (Throwable throwable) {
                                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            e.setInternalException(throwable);
                                            ReaderManager.reportError(e);
                                        }

                                    }
                                };
                                mCacheManager.getCachedObjectByUrl(url, cacheListener);
                            }

                        } else {
                            // A url that fails isValidUrl is not looked up as a drawable resource
                            // here, unlike in loadImage; it fails at once with an EXCEPTION
                            // reason.
                            if (imageContentListener != null) {
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG,
                                        new Exception("Empty Image URL")));
                            }
                        }
                    } else if (bitmap != null) {
                        try {
                            // The PNG encoding is lossless, so the quality argument has no effect.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] pngData = stream.toByteArray();

                            // This ByteContent carries only the encoded bytes and is built without
                            // a cached object.
                            ByteContent content = new ByteContent();
                            content.setContent(pngData);

                            if (imageContentListener != null) {
                                imageContentListener.deliverContent(content);
                            }
                        } catch (Throwable throwable) {
                            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            e.setInternalException(throwable);
                            ReaderManager.reportError(e);
                            if (imageContentListener != null) {
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                            }
                        }
                    }

                } catch (
                        Throwable throwable) {
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(throwable);
                    ReaderManager.reportError(contentException);

                    // An exception anywhere in the task reaches the caller as an EXCEPTION failure
                    // carrying the original throwable.
                    if (imageContentListener != null) {
                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                    }

                }

            });
        } catch (Throwable throwable) {
            ContentException e = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            e.setInternalException(throwable);
            ReaderManager.reportError(e);
        }
    }

    /**
     * Tells downloadImageResource which drawable field receives a decoded result.
     */
    protected enum RESOURCE_TYPE {
        PLACEHOLDER,
        FALLBACK,
        ERROR
    }

    @Override
    public String getPlaceHolderUrl() {
        return mPlaceHolderUrl;
    }

    @Override
    public void setPlaceHolderUrl(String url) {
        // Only stores the url; loadPlaceHolder must run afterwards before getPlaceHolderDrawable
        // returns anything new.
        mPlaceHolderUrl = url;
    }

    @Override
    public Drawable getPlaceHolderDrawable() {
        // Filled by downloadImageResource after a successful placeholder download; null before
        // that unless a subclass sets it.
        return mPlaceHolder;
    }

    @Override
    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    @Override
    public void setFallbackUrl(String url) {
        mFallbackUrl = url;
    }

    /**
     * Downloads and decodes the fallback url into mFallback; the listener gets null content on
     * success or a failure.
     */
    @Override
    public void loadFallbackDrawable(IContentListener<ByteContent> listener) {
        try {
            downloadImageResource(getFallbackUrl(), listener, RESOURCE_TYPE.FALLBACK);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), throwable));
            }
        }
    }

    @Override
    public Drawable getFallbackDrawable() {
        return mFallback;
    }

    @Override
    public String getErrorUrl() {
        return mErrorUrl;
    }

    @Override
    public void setErrorUrl(String url) {
        mErrorUrl = url;
    }


    /**
     * Downloads and decodes the error url into mError, reporting to the listener in the same way
     * as loadFallbackDrawable.
     */
    @Override
    public void loadErrorDrawable(IContentListener<ByteContent> listener) {
        try {
            downloadImageResource(getErrorUrl(), listener, RESOURCE_TYPE.ERROR);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), throwable));
            }
        }
    }

    @Override
    public Drawable getErrorDrawable() {
        return mError;
    }

    /**
     * Fetches url through the content manager, decodes it with loadBytesAsDrawable and stores the
     * Drawable in the field chosen by type. Every failure is reported with PSStylingManager's
     * simple name as its source.
     */
    protected void downloadImageResource(String url, final IContentListener<ByteContent> listener, final RESOURCE_TYPE type) {
        try {
            if (PSUtils.isValidUrl(url)) {
                IContentListener<ByteContent> contentListener = new IContentListener<ByteContent>() {
                    @Override
                    public void deliverContent(ByteContent content) {
                        if (content != null) {
                            try {
                                byte[] data = content.getContent();
                                if (data != null) {

                                    // Empty RequestOptions here means only mDefaultRequestOptions
                                    // apply to the decode.
                                    loadBytesAsDrawable(data, new RequestOptions(), new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                            try {
                                                if (e != null) {
                                                    e.printStackTrace();
                                                } else {
                                                    Log.e(TAG, "Error loading placeholder");
                                                }

                                                if (listener != null) {
                                                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), e));
                                                }
                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                            try {
                                                // FALLBACK has no test of its own; it is the branch
                                                // taken for any type other than PLACEHOLDER or
                                                // ERROR.
                                                if (type == RESOURCE_TYPE.PLACEHOLDER) {
                                                    mPlaceHolder = resource;
                                                } else if (type == RESOURCE_TYPE.ERROR) {
                                                    mError = resource;
                                                } else {
                                                    mFallback = resource;
                                                }
                                                if (listener != null) {
                                                    // Success is signalled with null content; callers
                                                    // read the stored Drawable through the matching
                                                    // getter.
                                                    listener.deliverContent(null);
                                                }
                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                            return false;
                                        }
                                    });
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                if (listener != null) {
                                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), throwable));
                                }
                            }
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        // The original exception is wrapped with an EXCEPTION reason before it
                        // reaches the caller.
                        exception.printStackTrace();
                        if (listener != null) {
                            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), exception));
                        }
                    }
                };
                // This form of getImage takes no ContentOptions, unlike the fetches in loadImage
                // and downloadImage.
                mContentManager.getImage(url, contentListener);
            } else {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), new Exception("No url specified; did you forget to set it?")));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Decodes bytes into a Drawable that is never attached to any view. The result reaches the
     * caller only through listener.onResourceReady, or onLoadFailed for bytes whose size can't be
     * decoded. Null bytes produce no callback at all. The screen-fit sizing matches the byte[]
     * branch of the private loadImage.
     */
    @Override
    public void loadBytesAsDrawable(byte[] bytes, RequestOptions requestOptions, RequestListener<Drawable> listener) {
        try {
            // Built on the application context, so the request is tied to the application's
            // lifecycle rather than to any screen or view.
            final GlideRequests requests = GlideApp.with(mApplication).setDefaultRequestOptions(mDefaultRequestOptions).applyDefaultRequestOptions(requestOptions);
            if (bytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int height = options.outHeight;
                int width = options.outWidth;

                //Calculate appropriate size in comparison to the device's screen
                if (width >= mScreenSize[0] || height >= mScreenSize[1]) { //Current Orientation
                    if ((float) mScreenSize[0] / width <= (float) mScreenSize[1] / height) {
                        double ratio = (double) height / width;
                        width = mScreenSize[0];
                        height = (int) Math.round(width * ratio);
                    } else {
                        height = mScreenSize[1];
                        width = (int) Math.round(height * ((double) width / options.outHeight));
                    }
                }
                if (width > 0 && height > 0) {
                    // The target discards what it receives, so the decoded Drawable reaches the
                    // caller only through the listener added above.
                    requests.asDrawable()
                            .addListener(listener)
                            .load(bytes)
                            .override(width, height)
                            .into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                }
                            });
                } else {
                    Log.e(TAG, "loadImage - bitmap width: " + width + " height: " + height);
                    if (listener != null) {
                        // The byte array itself is passed as the model, since there is no url to
                        // report.
                        listener.onLoadFailed(null, bytes, null, false);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Downloads and decodes the placeholder url into mPlaceHolder, reporting to the listener like
     * the fallback and error loaders.
     */
    @Override
    public void loadPlaceHolder(IContentListener<ByteContent> listener) {
        try {
            downloadImageResource(getPlaceHolderUrl(), listener, RESOURCE_TYPE.PLACEHOLDER);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSStylingManager.class.getSimpleName(), throwable));
            }
        }
    }

    @Override
    public void tint(ImageView target, int tintColor) {

    }
}
