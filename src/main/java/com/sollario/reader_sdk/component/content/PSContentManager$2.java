package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;

/**
 * Completion callback for an edition cache write. Both outcomes invalidate the edition's stored
 * hashes.
 */
class PSContentManager$2 implements ICacheManager.CacheDaoListener {
    final PSContentManager contentManager;
    final PageCollection edition;
    final IContentManager.IContentListener contentListener;

    PSContentManager$2(PSContentManager manager, PageCollection edition, IContentManager.IContentListener listener) {
        this.contentManager = manager;
        this.edition = edition;
        this.contentListener = listener;
    }

    @Override
    public void success(CachedObject cachedObj) {
        try {
            if(this.contentManager.mEditionHashes != null) {
                // Both the "normal" and "popup" hash keys are dropped, so either page type is
                // recomputed on next use.
                this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), "normal"));
                this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), "popup"));
            }
            if(this.contentListener != null) {
                this.contentListener.deliverContent(this.edition);
            }
        } catch (Throwable e) {
            this.contentManager.onError(this.edition, e, this.contentListener);
        }
    }

    @Override
    public void failure(String errorMsg, ContentException reason) {
        try {
            if(this.contentManager.mEditionHashes != null) {
                // The same invalidation as on success is done here, so a failed write also leaves
                // no stale hash behind.
                this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), "normal"));
                this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), "popup"));
            }

            if(this.contentListener != null) {
                // The original reason is replaced by a CACHE_ERROR that keeps only the message.
                this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, errorMsg));
            }
        } catch (Throwable e) {
            this.contentManager.onError(this.edition, e, this.contentListener);
        }
    }
}
