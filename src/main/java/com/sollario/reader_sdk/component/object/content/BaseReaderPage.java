package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Ignore;

import java.util.List;

/**
 * One page of an edition (a PDF page or a popup article): its edition, number, ids and size.
 * The media objects of its overlay are filled from the page's PXML when it is shown.
 */
public class BaseReaderPage extends BaseContent implements Parcelable {

    private String editionGuid;
    private int pageNum;
    private String pageId;
    private String iosPid;
    private String displayName;
    private String name;
    private String thumbnailUrl;
    private int pageWidth;
    private int pageHeight;

    /**
     * Not a column but still serialized. Each MediaObject's transient loader state is lost on the
     * way.
     */
    @Ignore
    private List<MediaObject> mediaObjects;

    /** The page's file content once fetched (kept in memory only). */
    @Ignore
    private transient SimpleContent<?> pageContent;

    public String getEditionGuid() { return editionGuid; }
    public void setEditionGuid(String editionGuid) { this.editionGuid = editionGuid; }

    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }

    /** The page's id on the content server (names its page files). */
    public String getIosPid() { return iosPid; }
    public void setIosPid(String iosPid) { this.iosPid = iosPid; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /** A popup (article) page's title. */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public int getPageWidth() { return pageWidth; }
    public void setPageWidth(int pageWidth) { this.pageWidth = pageWidth; }

    public int getPageHeight() { return pageHeight; }
    public void setPageHeight(int pageHeight) { this.pageHeight = pageHeight; }

    public List<MediaObject> getMediaObjects() { return mediaObjects; }
    public void setMediaObjects(List<MediaObject> mediaObjects) { this.mediaObjects = mediaObjects; }

    public SimpleContent<?> getPageContent() { return pageContent; }
    public void setPageContent(SimpleContent<?> pageContent) { this.pageContent = pageContent; }

    // Parcelled as its serialized form (page content stays behind), so any page type comes back.
    @Override
    public int describeContents() { return 0; }

    /**
     * Every field, down to BaseContent's and the media objects, must stay Serializable or writing
     * throws.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeSerializable(this); }

    /**
     * The cast holds because writeToParcel only ever writes a BaseReaderPage; the runtime subclass
     * comes back as written.
     */
    public static final Creator<BaseReaderPage> CREATOR = new Creator<BaseReaderPage>() {
        @Override
        public BaseReaderPage createFromParcel(Parcel source) { return (BaseReaderPage) source.readSerializable(); }

        @Override
        public BaseReaderPage[] newArray(int size) { return new BaseReaderPage[size]; }
    };
}
