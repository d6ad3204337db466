package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 * The content server's urls: API-key check, config, editions, page files, overlays, media and
 * share links. A non-zero last-modified time is sent as the "lm" query parameter.
 */
public interface IEndpointManager {
    Uri getInitEndpoint();
    Uri getConfigEndpoint();
    Uri getEditionEndpoint(String editionGuid, long lastModified);
    Uri getPdfEndpoint(BaseReaderPage page, long lastModified);
    Uri getPageJpgEndpoint(String pageId, long lastModified);
    Uri getPageJpgEndpoint(String pageId, boolean encrypted, long lastModified);
    Uri getPXMLEndpoint(BaseReaderPage page, long lastModified);
    Uri getMediaFileEndpoint(MediaObject mediaObject, long lastModified);
    Uri getShareLink(String editionGuid, long pageNum);
}
