/*
 * Builds each content-server Uri by appending a resource path to the static BASE_HTTPS and, when a
 * positive lastModified is given, adding PSUtils' last-modified query parameter. Every endpoint
 * method funnels through build, and the instance holds no state of its own.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Builds the content server's urls under BASE_HTTPS. BASE_HTTPS is a setting: the system property
 * "psreader.base_url" (read when this class loads), or set by the app before ReaderManager.init.
 * It ends with "/".
 */
public class PSEndpointManager implements IEndpointManager {

    public static final String BASE_URL_PROPERTY = "psreader.base_url";

    /**
     * Read once when the class loads. An absent property yields "", which withSlash leaves empty,
     * so urls are then bare paths such as "init". Reassigning the field later changes every url
     * built after that, because build reads it on each call.
     */
    public static String BASE_HTTPS = withSlash(System.getProperty(BASE_URL_PROPERTY, ""));

    public PSEndpointManager(Application application) {
    }

    @Override
    public Uri getInitEndpoint() {
        // A lastModified of 0 means no query parameter, so the init, config and share urls are
        // always built without one.
        return build("init", 0);
    }

    @Override
    public Uri getConfigEndpoint() {
        return build("config.json", 0);
    }

    @Override
    public Uri getEditionEndpoint(String editionGuid, long lastModified) {
        return build("editions/" + editionGuid + ".json", lastModified);
    }

    @Override
    public Uri getPdfEndpoint(BaseReaderPage page, long lastModified) {
        // PDF and PXML urls are keyed by the page's getIosPid, while the jpg variants take a
        // pageId from the caller.
        return build("pages/" + page.getIosPid() + ".pdf", lastModified);
    }

    @Override
    public Uri getPageJpgEndpoint(String pageId, long lastModified) {
        return getPageJpgEndpoint(pageId, false, lastModified);
    }

    @Override
    public Uri getPageJpgEndpoint(String pageId, boolean encrypted, long lastModified) {
        // e.g. pageId "p1" with encrypted true gives BASE_HTTPS + "pages/p1.enc.jpg".
        return build("pages/" + pageId + (encrypted ? ".enc.jpg" : ".jpg"), lastModified);
    }

    @Override
    public Uri getPXMLEndpoint(BaseReaderPage page, long lastModified) {
        return build("pages/" + page.getIosPid() + ".xml", lastModified);
    }

    @Override
    public Uri getMediaFileEndpoint(MediaObject mediaObject, long lastModified) {
        return build("media/" + mediaObject.getFile(), lastModified);
    }

    @Override
    public Uri getShareLink(String editionGuid, long pageNum) {
        // e.g. editionGuid "g" and pageNum 3 give BASE_HTTPS + "share/g/3".
        return build("share/" + editionGuid + "/" + pageNum, 0);
    }

    private static Uri build(String path, long lastModified) {
        // BASE_HTTPS already ends with "/" (or is empty), so path must not begin with "/".
        Uri.Builder builder = Uri.parse(BASE_HTTPS + path).buildUpon();
        // Zero or negative timestamps skip the parameter; positive ones are formatted by
        // PSUtils.convertTimeStampToDate.
        if (lastModified > 0) {
            builder.appendQueryParameter(PSUtils.LAST_MODIFIED_PARAM, PSUtils.convertTimeStampToDate(lastModified));
        }
        return builder.build();
    }

    private static String withSlash(String base) {
        return base.isEmpty() || base.endsWith("/") ? base : base + "/";
    }
}
