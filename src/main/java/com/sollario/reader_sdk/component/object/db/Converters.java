/*
 * Every converter maps null to null in both directions. All other values round-trip through JSON,
 * or through the enum constant's name.
 */
package com.sollario.reader_sdk.component.object.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.object.content.ReaderSection;

import java.util.List;

/**
 * Column forms of the reader's non-plain fields: section lists and content options as JSON,
 * download states by name. (The section converters keep the names ReaderEditionDao_Impl calls.)
 */
public class Converters {

    /**
     * One shared instance is enough because Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fromStringToReaderSectionList(List<ReaderSection> sections) {
        return sections == null ? null : GSON.toJson(sections);
    }

    @TypeConverter
    public static List<ReaderSection> fromReaderSectionListToString(String json) {
        // The TypeToken keeps the element type; without it Gson would build generic maps instead
        // of ReaderSection objects.
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<ReaderSection>>() { }.getType());
    }

    @TypeConverter
    public static String fromContentOptions(ContentOptions options) {
        return options == null ? null : GSON.toJson(options);
    }

    @TypeConverter
    public static ContentOptions toContentOptions(String json) {
        return json == null ? null : GSON.fromJson(json, ContentOptions.class);
    }

    @TypeConverter
    public static String fromDownloadState(PSEditionManager.PSDownloadState state) {
        return state == null ? null : state.name();
    }

    @TypeConverter
    public static PSEditionManager.PSDownloadState toDownloadState(String name) {
        // valueOf throws IllegalArgumentException when a stored name matches no current constant.
        return name == null ? null : PSEditionManager.PSDownloadState.valueOf(name);
    }
}
