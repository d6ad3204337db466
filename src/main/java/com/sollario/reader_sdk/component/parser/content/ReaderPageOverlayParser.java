package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page's overlays given as JSON: an array of media objects, each in the form
 * MediaObject.toString writes ({"mediaType", "target", "file", "tracking", "x", "y", "width",
 * "height", "border", "borderColour", "borderAlpha", "bgColour", "bgAlpha"}).
 */
public class ReaderPageOverlayParser extends BasicParser {

    /**
     * The data must be a JSON array of objects; any other element throws. Each object is written
     * back to a string for MediaObject.fromString. An empty array gives an empty list.
     */
    @Override
    public Object parse(String data) throws Exception {
        JSONArray json = new JSONArray(data);
        List<MediaObject> objects = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            objects.add(MediaObject.fromString(json.getJSONObject(i).toString()));
        }
        return objects;
    }
}
