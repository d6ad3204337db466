package com.sollario.reader_sdk.component.object.content;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An interactive object of a page overlay (from the page's PXML): its media type (ARTICLE, AUDIO,
 * VIDEOCLOSE, links...), target (link, page number, e-mail), file and tracking id, its place on
 * the page (x, y, width, height in percent of the page, y from the top) and how a link is drawn
 * (border and background colour and alpha). While an overlay loader works on it, it also holds the
 * page it is drawn on, its image file and whether it is ready to be drawn.
 * toString gives JSON that fromString reads back (the overlay link's URI carries it).
 */
public class MediaObject implements Serializable {

    private String mediaType;
    private String target;
    private String file;
    private String tracking;
    /**
     * Position and size are in percent of the page. Example: x 10 with width 25 spans 10% to 35%
     * of the page width.
     */
    private double x;
    private double y;
    private double width;
    private double height;
    private boolean border;
    private String borderColour;
    private String borderAlpha;
    private String bgColour;
    private String bgAlpha;
    private int pageNumber;

    // Overlay loader's working state, not carried by toString
    private transient boolean readyToRender;
    private transient boolean downloadedAsync;
    private transient String bitmapFile;
    private transient String fileExt;

    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }

    public String getTracking() { return tracking; }
    public void setTracking(String tracking) { this.tracking = tracking; }

    public double getX() { return x; }
    public void setX(double x) { this.x = x; }

    public double getY() { return y; }
    public void setY(double y) { this.y = y; }

    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }

    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }

    public boolean hasBorder() { return border; }
    public void setBorder(boolean border) { this.border = border; }

    public String getBorderColour() { return borderColour; }
    public void setBorderColour(String borderColour) { this.borderColour = borderColour; }

    public String getBorderAlpha() { return borderAlpha; }
    public void setBorderAlpha(String borderAlpha) { this.borderAlpha = borderAlpha; }

    public String getBgColour() { return bgColour; }
    public void setBgColour(String bgColour) { this.bgColour = bgColour; }

    public String getBgAlpha() { return bgAlpha; }
    public void setBgAlpha(String bgAlpha) { this.bgAlpha = bgAlpha; }

    public int getPageNumber() { return pageNumber; }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }

    public boolean isReadyToRender() { return readyToRender; }
    public void setReadyToRender(boolean readyToRender) { this.readyToRender = readyToRender; }

    public boolean isDownloadedAsync() { return downloadedAsync; }
    public void setDownloadedAsync(boolean downloadedAsync) { this.downloadedAsync = downloadedAsync; }

    public String getBitmapFile() { return bitmapFile; }
    public void setBitmapFile(String bitmapFile) { this.bitmapFile = bitmapFile; }

    public void setFileExt(String fileExt) { this.fileExt = fileExt; }

    @Override
    public String toString() {
        // Carries every field except the transient loader state. JSONObject.put drops null
        // strings, so fromString reads them back as null.
        try {
            return new JSONObject()
                    .put("mediaType", mediaType)
                    .put("target", target)
                    .put("file", file)
                    .put("tracking", tracking)
                    .put("x", x)
                    .put("y", y)
                    .put("width", width)
                    .put("height", height)
                    .put("border", border)
                    .put("borderColour", borderColour)
                    .put("borderAlpha", borderAlpha)
                    .put("bgColour", bgColour)
                    .put("bgAlpha", bgAlpha)
                    .put("pageNumber", pageNumber)
                    .toString();
        } catch (JSONException e) {
            // put throws only for NaN or infinite doubles. An x, y, width or height set to one of
            // those makes toString throw.
            throw new IllegalStateException(e);
        }
    }

    /** The object written by toString (also the form of a page's JSON overlays). */
    public static MediaObject fromString(String string) throws JSONException {
        // Throws JSONException when the string is not a JSON object. The transient loader fields
        // start false or null.
        JSONObject json = new JSONObject(string);
        MediaObject object = new MediaObject();
        object.mediaType = json.optString("mediaType", null);
        object.target = json.optString("target", null);
        object.file = json.optString("file", null);
        object.tracking = json.optString("tracking", null);
        // Missing numbers default to 0, so a missing width or height gives a zero-size object.
        object.x = json.optDouble("x", 0);
        object.y = json.optDouble("y", 0);
        object.width = json.optDouble("width", 0);
        object.height = json.optDouble("height", 0);
        object.border = json.optBoolean("border", false);
        object.borderColour = json.optString("borderColour", null);
        object.borderAlpha = json.optString("borderAlpha", null);
        object.bgColour = json.optString("bgColour", null);
        object.bgAlpha = json.optString("bgAlpha", null);
        // A fractional pageNumber is truncated, e.g. 3.7 reads as 3.
        object.pageNumber = json.optInt("pageNumber", 0);
        return object;
    }
}
