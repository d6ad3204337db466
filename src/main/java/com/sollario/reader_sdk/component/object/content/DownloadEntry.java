/*
 * A Room entity that holds one edition's download record, keyed by edition guid, with plain
 * accessors. clone returns a copy whose ContentOptions is a new object built from the original's,
 * so code can change the copy's options without touching the stored entry's.
 */
package com.sollario.reader_sdk.component.object.content;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;

/**
 * The download state of one edition (EditionDatabase): where its zip is and the options it was
 * asked with. timestamp is the edition's last-modified value.
 */
@Entity
public class DownloadEntry implements Cloneable {

    /**
     * Primary key; it starts as "" and setEditionGuid turns null into "", so it is never null.
     */
    @PrimaryKey
    @NonNull
    private String editionGuid = "";
    private PSEditionManager.PSDownloadState state;
    private String zipLocation;
    private ContentOptions contentOptions;
    private long timestamp;

    @NonNull
    public String getEditionGuid() { return editionGuid; }
    public void setEditionGuid(String editionGuid) { this.editionGuid = editionGuid != null ? editionGuid : ""; }

    public PSEditionManager.PSDownloadState getState() { return state; }
    public void setState(PSEditionManager.PSDownloadState state) { this.state = state; }

    public String getZipLocation() { return zipLocation; }
    public void setZipLocation(String zipLocation) { this.zipLocation = zipLocation; }

    public ContentOptions getContentOptions() { return contentOptions; }
    public void setContentOptions(ContentOptions contentOptions) { this.contentOptions = contentOptions; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @NonNull
    @Override
    public DownloadEntry clone() {
        DownloadEntry copy;
        try {
            // Object.clone copies every field shallowly; that is enough for the String, enum and
            // long fields.
            copy = (DownloadEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable, so it is raised as an
            // unchecked AssertionError instead of a checked exception.
            throw new AssertionError(e);
        }
        // Only the options object is replaced, using ContentOptions' copy constructor; a null
        // stays null.
        if (contentOptions != null) {
            copy.contentOptions = new ContentOptions(contentOptions);
        }
        return copy;
    }
}
