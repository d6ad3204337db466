/*
 * Contract for whole-edition downloads. Callers fetch an edition by guid and publication id or by
 * PageCollection, reporting progress to a listener. They can query an edition's download state,
 * attach listeners, cancel by download id and guid, and remove one or all downloaded editions.
 * getState returns the nested PSEditionManager.PSDownloadState type, which ties the contract to
 * that implementation.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads, extracts and removes whole editions (PSEditionManager).
 */
public interface IEditionManager {
    void deleteEditionZip(IContent zip);
    void get(String editionGuid, String pubId, IContentManager.IContentProgressListener contentListener);
    /**
     * The PageCollection overloads differ only in whether ContentOptions are passed.
     */
    void get(PageCollection collection, IContentManager.IContentProgressListener contentListener);
    void get(PageCollection collection, ContentOptions options, IContentManager.IContentProgressListener contentListener);
    void download(PageCollection collection, ContentOptions options, IContentManager.IContentProgressListener contentListener);
    /**
     * Removal reports the removed PageCollection through a plain content listener, not a progress
     * listener.
     */
    void remove(String editionGuid, IContentManager.IContentListener<PageCollection> contentListener);
    void remove(PageCollection editionWithContent, IContentManager.IContentListener<PageCollection> contentListener);
    void removeAllDownloadedEditions(IContentManager.IContentListListener<List<PageCollection>> listener);
    boolean isDownloaded(PageCollection edition);
    boolean isDownloadedOrDownloading(PageCollection edition);
    boolean isDownloadedOrDownloadingOrQueued(PageCollection edition);
    boolean isInProgress(PageCollection edition);
    boolean isQueued(PageCollection edition);
    PSEditionManager.PSDownloadState getState(String editionGuid);
    /**
     * Typed as ConcurrentHashMap, so callers can iterate it while downloads change it without a
     * ConcurrentModificationException.
     */
    ConcurrentHashMap<String, DownloadEntry> getDownloads();
    void addDownloadListener(String guid, IContentManager.IContentProgressListener contentListener);
    /**
     * Cancelling needs both the download id and the edition guid.
     */
    void cancelDownload(String downloadId, String editionGuid);
}
