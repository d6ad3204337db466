package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import com.sollario.reader_sdk.component.object.content.MediaObject;

import java.util.List;

/**
 * Lays the media objects of a page (links, videos, popups) over the page view.
 */
public interface IOverlayLoader {
    void onResume();
    void onPause();
    void cancel();
    void onDestroy();
    /**
     * Objects are passed per page, as the lists PXML_Parser and ReaderPageOverlayParser return.
     */
    void add(int pageNumber, List<MediaObject> objects);
    void load(int pageNumber, List<MediaObject> objects);
    void renderPage(int pageNumber);
    void renderObject(MediaObject object);
}
