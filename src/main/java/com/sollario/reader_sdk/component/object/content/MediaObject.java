package com.sollario.reader_sdk.component.object.content;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An interactive object of a page overlay (from the page's PXML): its media type (ARTICLE, AUDIO,
 * VIDEOCLOSE, links...), target (link, page number, e-mail), file and tracking id.
 * toString gives JSON that fromString reads back.
 */
public class MediaObject implements Serializable {

    private String mediaType;
    private String target;
    private String file;
    private String tracking;

    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }

    public String getTracking() { return tracking; }
    public void setTracking(String tracking) { this.tracking = tracking; }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("mediaType", mediaType)
                    .put("target", target)
                    .put("file", file)
                    .put("tracking", tracking)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object written by toString. */
    public static MediaObject fromString(String string) throws JSONException {
        JSONObject json = new JSONObject(string);
        MediaObject object = new MediaObject();
        object.mediaType = json.optString("mediaType", null);
        object.target = json.optString("target", null);
        object.file = json.optString("file", null);
        object.tracking = json.optString("tracking", null);
        return object;
    }
}
