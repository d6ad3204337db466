package com.sollario.reader_sdk.component.images.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The reader's Glide module: Glide's compiler generates GlideApp, GlideRequests and GlideRequest
 * in this package from it.
 */
@GlideModule
public final class ReaderGlideModule extends AppGlideModule {
}
