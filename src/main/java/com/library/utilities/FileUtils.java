package com.library.utilities;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }
}
