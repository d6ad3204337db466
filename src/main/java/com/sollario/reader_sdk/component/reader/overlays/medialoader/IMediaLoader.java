package com.sollario.reader_sdk.component.reader.overlays.medialoader;

import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 * Acts on the media objects of a page overlay (PSMediaLoader).
 */
public interface IMediaLoader {
    void handleUnknown(MediaObject mediaObject);
    /**
     * pageNum is a long here, unlike the int page numbers of IOverlayLoader.
     */
    void loadMediaObject(MediaObject mediaObject, long pageNum);
}
