package com.sollario.reader_sdk.component.object.content;

import androidx.room.Ignore;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of pages read together: an edition's details (publication, date, names, zip) and, once
 * parsed, its pages. For a collection its id is the edition guid.
 */
public class PageCollection extends BaseContent {

    private String publicationName;
    private List<ReaderSection> sections;
    private String date;
    private String name;
    private int pageCount;
    private String publicationId;
    private String zipUrl;
    private String displayName;

    @Ignore
    private List<BaseReaderPage> pages;

    /**
     * Transient, so a serialized copy comes back ungrouped (null).
     */
    @Ignore
    private transient PageGroups pageGroups;

    /**
     * The guid is stored as the id, so a null guid becomes the empty id.
     */
    public String getEditionGuid() { return getId(); }
    public void setEditionGuid(String editionGuid) { setId(editionGuid); }

    public String getPublicationName() { return publicationName; }
    public void setPublicationName(String publicationName) { this.publicationName = publicationName; }

    public List<ReaderSection> getSections() { return sections; }
    public void setSections(List<ReaderSection> sections) { this.sections = sections; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getPageCount() { return pageCount; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    public String getPublicationId() { return publicationId; }
    public void setPublicationId(String publicationId) { this.publicationId = publicationId; }

    public String getZipUrl() { return zipUrl; }
    public void setZipUrl(String zipUrl) { this.zipUrl = zipUrl; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public List<BaseReaderPage> getPages() { return pages; }
    public void setPages(List<BaseReaderPage> pages) { this.pages = pages; }

    /** The pages as the reader groups them (null until grouped). */
    public PageGroups getPageGroups() { return pageGroups; }
    public void setPageGroups(PageGroups pageGroups) { this.pageGroups = pageGroups; }

    /**
     * Takes a newer copy of this collection into this one (see addContent); groups the pages one
     * per group when they came new or were not grouped yet.
     */
    public void mergeWith(PageCollection newer) {
        addContent(newer);
        // Regroup only when there are pages and either none are grouped yet or newer brought its
        // own. A newer copy without pages keeps the current groups.
        if (pages != null && (pageGroups == null || (newer != null && newer.pages != null))) {
            pageGroups = new PageGroups(pages);
        }
    }

    public boolean hasContent() { return pages != null && !pages.isEmpty(); }

    /**
     * Takes the newer details and pages of the same collection (freshly parsed) into this one,
     * keeping this one's stored bookmark and download flags.
     */
    public void addContent(PageCollection newer) {
        if (newer == null) {
            return;
        }
        // Only non-null or non-zero values overwrite. The id, key, contentDir, fileName and the
        // bookmark, download, zip and encryption flags are never taken from newer.
        if (newer.getUrl() != null) setUrl(newer.getUrl());
        if (newer.getLastModified() != 0) setLastModified(newer.getLastModified());
        if (newer.getLastModifiedString() != null) setLastModifiedString(newer.getLastModifiedString());
        if (newer.publicationName != null) publicationName = newer.publicationName;
        if (newer.sections != null) sections = newer.sections;
        if (newer.date != null) date = newer.date;
        if (newer.name != null) name = newer.name;
        // a count comes with the pages it counts (a copy without pages, e.g. a stored one, keeps these)
        if (newer.pageCount != 0 && (newer.pages != null || pages == null)) pageCount = newer.pageCount;
        if (newer.publicationId != null) publicationId = newer.publicationId;
        if (newer.zipUrl != null) zipUrl = newer.zipUrl;
        if (newer.displayName != null) displayName = newer.displayName;
        // A new list, so later changes to newer's list do not reach this one. The page objects
        // themselves are shared.
        if (newer.pages != null) pages = new ArrayList<>(newer.pages);
        // Always taken, even when false, unlike the fields above.
        setIsFromCache(newer.isFromCache());
    }
}
