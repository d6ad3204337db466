package com.sollario.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads text from the app's assets and from files.
 */
public class FileManipUtils {

    /** The asset's text, or null when there is no such asset. */
    public static String loadAssetTextAsString(Context context, String name) {
        // try-with-resources closes the stream whether the read succeeds or fails. A missing asset
        // and a read error both give null.
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String loadFileAsString(Context context, String path) {
        // A null path gives null instead of the NullPointerException that File would throw.
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(new File(path))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
