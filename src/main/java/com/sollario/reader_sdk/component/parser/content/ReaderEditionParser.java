/*
 * Turns an edition feed's JSON text into a ReaderEdition. Top-level fields are read with optional
 * lookups, so a missing key gives null, 0 or false instead of an error. Sections become
 * ReaderSection start pages, and pages become ReaderPage objects only after setParsePages(true).
 * The Feed given to the constructor may be null; when present it supplies the fallback id, the URL
 * and the from-cache flag. Call setParsePages before parse, because the flag is read during each
 * parse call.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an edition feed (JSON) into a ReaderEdition:
 * {"id", "publicationId", "publicationName", "name", "displayName", "date", "lastModified",
 *  "zipUrl", "popupListUrl", "encrypted", "sections": [{"name", "pageNum"}],
 *  "pages": [{"id", "pageNum", "iosPid", "displayName", "url", "thumbnailUrl", "width", "height"}]}.
 * The edition's id falls back to the feed's id; pages are read only when asked (setParsePages).
 */
public class ReaderEditionParser extends BasicParser {

    /**
     * May be null (PSReaderLoader.loadJson passes null), so every use below checks it first.
     */
    private final Feed mFeed;
    private boolean mParsePages;

    public ReaderEditionParser(Feed feed) {
        mFeed = feed;
    }

    public void setParsePages(boolean parsePages) {
        mParsePages = parsePages;
    }

    @Override
    public Object parse(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        ReaderEdition edition = new ReaderEdition();
        // The fallback only applies when the JSON has no id key. For example, a feed id of "e1" is
        // used only then, and with no feed the id stays null.
        edition.setId(json.optString("id", mFeed != null ? mFeed.getId() : null));
        edition.setUrl(mFeed != null ? mFeed.getUrl() : null);
        edition.setIsFromCache(mFeed != null && mFeed.isFromCache());
        edition.setPublicationId(json.optString("publicationId", null));
        edition.setPublicationName(json.optString("publicationName", null));
        edition.setName(json.optString("name", null));
        edition.setDisplayName(json.optString("displayName", null));
        edition.setDate(json.optString("date", null));
        edition.setLastModified(json.optLong("lastModified", 0));
        edition.setZipUrl(json.optString("zipUrl", null));
        edition.setPopupListUrl(json.optString("popupListUrl", null));
        edition.setIsEncrypted(json.optBoolean("encrypted", false));
        edition.setContentType("edition");

        JSONArray sections = json.optJSONArray("sections");
        if (sections != null) {
            List<ReaderSection> list = new ArrayList<>();
            for (int i = 0; i < sections.length(); i++) {
                JSONObject s = sections.getJSONObject(i);
                ReaderSection section = new ReaderSection();
                section.name = s.optString("name", null);
                section.startPage = s.optInt("pageNum", 0);
                list.add(section);
            }
            edition.setSections(list);
        }

        JSONArray pages = json.optJSONArray("pages");
        // The count comes from the length of the pages array whenever that array exists, even when
        // pages are not parsed. Otherwise it comes from a pageCount key, or else 0. For example,
        // with no pages array and pageCount 24, the count is 24.
        edition.setPageCount(pages != null ? pages.length() : json.optInt("pageCount", 0));
        if (mParsePages && pages != null) {
            List<BaseReaderPage> list = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                JSONObject p = pages.getJSONObject(i);
                ReaderPage page = new ReaderPage();
                // getString throws when a page has no id. That makes the whole parse throw, so one
                // page without an id fails the entire edition.
                page.setId(p.getString("id"));
                // Relies on the edition id having been set above, including the fallback to the
                // feed's id.
                page.setEditionGuid(edition.getId());
                // A missing pageNum falls back to the 1-based position. For example, the third
                // entry (i = 2) becomes page 3, and displayName below falls back the same way to
                // "3".
                page.setPageNum(p.optInt("pageNum", i + 1));
                page.setPageId(p.optString("id"));
                // With no iosPid key, the page's own id is used instead.
                page.setIosPid(p.optString("iosPid", p.optString("id")));
                page.setDisplayName(p.optString("displayName", String.valueOf(i + 1)));
                page.setName(p.optString("name", null));
                page.setUrl(p.optString("url", null));
                page.setThumbnailUrl(p.optString("thumbnailUrl", null));
                page.setPageWidth(p.optInt("width", 0));
                page.setPageHeight(p.optInt("height", 0));
                // Pages inherit last-modified time and encryption from the edition, so these lines
                // must run after the edition's own fields are set.
                page.setLastModified(edition.getLastModified());
                page.setIsEncrypted(edition.isEncrypted());
                page.setPageType("normal");
                list.add(page);
            }
            edition.setPages(list);
        }
        return edition;
    }
}
