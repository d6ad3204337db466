/*
 * Holds an edition row plus its popup list location, and keeps parsed articles in memory only.
 * addContent merges a newer copy into this one: the base fields first, then each popup field that
 * the newer edition actually carries, so nulls in a partial update never erase known values.
 */
package com.sollario.reader_sdk.component.object.content;

import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * An edition as stored in the ReaderEdition table (see ReaderEditionDao_Impl for its columns),
 * with its popup (article) list and, once parsed, the articles.
 */
@Entity
public class ReaderEdition extends PageCollection {

    private String popupListFileName;
    private String popupListUrl;

    /**
     * Not a column, so an edition read back from the database has null articles until they are
     * parsed and set again.
     */
    @Ignore
    private PageGroups articles;

    public String getPopupListFileName() { return popupListFileName; }
    public void setPopupListFileName(String popupListFileName) { this.popupListFileName = popupListFileName; }

    public String getPopupListUrl() { return popupListUrl; }
    public void setPopupListUrl(String popupListUrl) { this.popupListUrl = popupListUrl; }

    public PageGroups getArticles() { return articles; }
    public void setArticles(PageGroups articles) { this.articles = articles; }

    /**
     * When newer is not a ReaderEdition, only the base fields merge. Otherwise newer's articles
     * replace these whole rather than being combined group by group.
     */
    @Override
    public void addContent(PageCollection newer) {
        super.addContent(newer);
        if (newer instanceof ReaderEdition) {
            ReaderEdition edition = (ReaderEdition) newer;
            if (edition.popupListFileName != null) popupListFileName = edition.popupListFileName;
            if (edition.popupListUrl != null) popupListUrl = edition.popupListUrl;
            if (edition.articles != null) articles = edition.articles;
        }
    }
}
