/*
 * Extracts into a destination folder, on the calling thread, either every entry of a zip file or
 * only the entry whose name matches. The listener is told the entry count once through setTotal
 * and progressBarMax. It then gets setCurrent and progressBarUpdate(1) for each entry, and last
 * exactly one call to unZipError or finishedSuccessfully.
 */
package com.sollario.httputils.filemanager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a zip file into a folder, telling its listener the number of entries, each entry done,
 * and the end (or the error).
 */
public class PS_UnZipper {

    public interface PS_UnZipListener {
        void setTotal(int total);
        void setCurrent(int current);
        void progressBarMax(int max);
        void progressBarUpdate(int increment);
        void finishedSuccessfully();
        void unZipError(Exception e);
    }

    private final String mFileName;
    private final String mZipPath;
    private final String mDestinationDir;
    private final PS_UnZipListener mListener;

    /**
     * @param fileName a single entry to extract, or "" for all entries
     * @param zipPath the zip file
     * @param destinationDir the folder to extract into
     */
    public PS_UnZipper(String fileName, String zipPath, String destinationDir, PS_UnZipListener listener) {
        mFileName = fileName;
        mZipPath = zipPath;
        mDestinationDir = destinationDir;
        mListener = listener;
    }

    /** Extracts on the calling thread. */
    public void unzip() {
        File destination = new File(mDestinationDir);
        try (ZipFile zip = new ZipFile(mZipPath)) {
            // The trailing separator makes the prefix test below match only paths inside the
            // folder, not a sibling such as dest2 next to dest.
            String root = destination.getCanonicalPath() + File.separator;
            // The total counts every entry, including those skipped when a single file name is
            // given.
            int total = zip.size();
            mListener.setTotal(total);
            mListener.progressBarMax(total);
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                current++;
                // A null or empty name extracts all entries. Otherwise only the exact entry name
                // matches.
                if (mFileName == null || mFileName.isEmpty() || mFileName.equals(entry.getName())) {
                    File out = new File(destination, entry.getName());
                    // An entry whose resolved path leaves the destination, such as a name with ../
                    // in it, ends the whole extraction through unZipError. Files already written
                    // stay where they are.
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("zip entry outside the destination: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        // Parent folders are made here because an entry's directory need not
                        // appear as its own entry before it.
                        out.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(entry);
                             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                            }
                        }
                    }
                }
                // Also reported for skipped entries, so progress always reaches the total.
                mListener.setCurrent(current);
                mListener.progressBarUpdate(1);
            }
        } catch (Exception e) {
            mListener.unZipError(e);
            return;
        }
        mListener.finishedSuccessfully();
    }
}
