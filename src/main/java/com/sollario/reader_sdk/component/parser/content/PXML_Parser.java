package com.sollario.reader_sdk.component.parser.content;

import android.util.Xml;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page's overlay XML (PXML): every {@code <object>} element is a media object, its
 * attributes named as MediaObject's JSON keys, e.g.
 * {@code <pxml><object mediaType="LINK" x="10" y="80" width="30" height="6" target="https://..."
 * tracking="li_1" border="true" borderColour="1565C0" borderAlpha="0.6"/></pxml>}.
 * Objects are given the page number of the PXML when they name none.
 */
public class PXML_Parser extends BasicParser {

    /**
     * The fallback page number for objects without their own; may be null.
     */
    private final String mPageNum;

    /**
     * The PXML of page pageId / pageNum of an edition, read from url (each may be null). Only the
     * page number is used: the objects' own fields say the rest.
     */
    public PXML_Parser(String editionGuid, String pageId, String pageNum, String url, long lastModified) {
        mPageNum = pageNum;
    }

    /**
     * Every <object> element is taken, at any depth and in document order; other elements are
     * skipped. A non-numeric x, y, width, height or pageNumber throws NumberFormatException.
     * "border" is true only for "true" in any case, so an absent value means false.
     */
    @Override
    public Object parse(String data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(data));
        List<MediaObject> objects = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "object".equals(parser.getName())) {
                MediaObject object = new MediaObject();
                object.setMediaType(parser.getAttributeValue(null, "mediaType"));
                object.setTarget(parser.getAttributeValue(null, "target"));
                object.setFile(parser.getAttributeValue(null, "file"));
                object.setTracking(parser.getAttributeValue(null, "tracking"));
                object.setX(number(parser, "x"));
                object.setY(number(parser, "y"));
                object.setWidth(number(parser, "width"));
                object.setHeight(number(parser, "height"));
                object.setBorder(Boolean.parseBoolean(parser.getAttributeValue(null, "border")));
                object.setBorderColour(parser.getAttributeValue(null, "borderColour"));
                object.setBorderAlpha(parser.getAttributeValue(null, "borderAlpha"));
                object.setBgColour(parser.getAttributeValue(null, "bgColour"));
                object.setBgAlpha(parser.getAttributeValue(null, "bgAlpha"));
                String pageNumber = parser.getAttributeValue(null, "pageNumber");
                if (pageNumber == null) {
                    pageNumber = mPageNum;
                }
                // With no attribute and no parser page number, the object's page number is not set
                // at all.
                if (pageNumber != null) {
                    object.setPageNumber(Integer.parseInt(pageNumber));
                }
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * A missing attribute counts as 0, so an object without "width" has zero width.
     */
    private static double number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? Double.parseDouble(value) : 0;
    }
}
