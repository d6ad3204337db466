/*
 * A mutable bag of public fields that goes with a content request. The copy constructor lets a
 * caller change options for one request without touching a shared instance, and Parcelable lets
 * options be put into a Parcel. writeToParcel and the Parcel constructor handle the fields in the
 * same fixed order. A new field must be added to the copy constructor and to both parcel methods
 * at matching positions.
 */
package com.sollario.reader_sdk.component.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a piece of content is to be fetched and kept: the API key to send, cache strategy
 * ("prefer_network" / "prefer_cache"), where to put the file, flags to set on the content, and
 * the page asked for.
 */
public class ContentOptions implements Parcelable {

    public static final String PREFER_CACHE = "prefer_cache";

    public String apiKey;
    public String cacheStrategy;
    public String requestedPath;
    /**
     * Boxed, so null is a third value besides true and false. writeValue and readValue keep that
     * null across a parcel.
     */
    public Boolean bookmarked;
    public Boolean downloaded;
    public long lastModified;
    public String pageType;
    public String pageId;
    public int pageNum;
    public String uniqueId;
    public String additionalUrl;
    public boolean forceMove;
    /**
     * These two flags default to true, unlike the other fields, which start null, false or zero.
     * The no-argument constructor and a copy from null both leave them true.
     */
    public boolean shouldWriteFile = true;
    public boolean shouldSaveRecord = true;

    public ContentOptions() {
    }

    /** A copy of other's values (defaults when other is null). */
    public ContentOptions(ContentOptions other) {
        // A null source leaves every field at its default. The copy is field by field, and every
        // field is a String, a boxed Boolean or a primitive.
        if (other != null) {
            apiKey = other.apiKey;
            cacheStrategy = other.cacheStrategy;
            requestedPath = other.requestedPath;
            bookmarked = other.bookmarked;
            downloaded = other.downloaded;
            lastModified = other.lastModified;
            pageType = other.pageType;
            pageId = other.pageId;
            pageNum = other.pageNum;
            uniqueId = other.uniqueId;
            additionalUrl = other.additionalUrl;
            forceMove = other.forceMove;
            shouldWriteFile = other.shouldWriteFile;
            shouldSaveRecord = other.shouldSaveRecord;
        }
    }

    protected ContentOptions(Parcel in) {
        apiKey = in.readString();
        cacheStrategy = in.readString();
        requestedPath = in.readString();
        // readValue must match the writeValue used for this field in writeToParcel, or a null flag
        // would not read back as null.
        bookmarked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        downloaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        lastModified = in.readLong();
        pageType = in.readString();
        pageId = in.readString();
        pageNum = in.readInt();
        uniqueId = in.readString();
        additionalUrl = in.readString();
        // The booleans travel as int 1 or 0, and any non-zero value reads back as true.
        forceMove = in.readInt() != 0;
        shouldWriteFile = in.readInt() != 0;
        shouldSaveRecord = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(cacheStrategy);
        dest.writeString(requestedPath);
        dest.writeValue(bookmarked);
        dest.writeValue(downloaded);
        dest.writeLong(lastModified);
        dest.writeString(pageType);
        dest.writeString(pageId);
        dest.writeInt(pageNum);
        dest.writeString(uniqueId);
        dest.writeString(additionalUrl);
        dest.writeInt(forceMove ? 1 : 0);
        dest.writeInt(shouldWriteFile ? 1 : 0);
        dest.writeInt(shouldSaveRecord ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings and numbers, so no special content flags are reported.
        return 0;
    }

    public static final Creator<ContentOptions> CREATOR = new Creator<ContentOptions>() {
        @Override
        public ContentOptions createFromParcel(Parcel in) {
            return new ContentOptions(in);
        }

        @Override
        public ContentOptions[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Creator contract expects.
            return new ContentOptions[size];
        }
    };
}
