package com.sollario.downloads;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The download cache's disk side: a good response is written to a file named after its key, with
 * a small header (magic, key, etag, expiry) before the bytes; getEntryFromDisk reads it back.
 */
public class RequestQueueSingleton {

    private static final int MAGIC = 0x50534331; // "PSC1"
    private static RequestQueueSingleton sInstance;

    /** One cache file read back. */
    public static class Entry {
        public String key;
        public String etag;
        public long expires;
        public byte[] data;
    }

    public static synchronized RequestQueueSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new RequestQueueSingleton();
        }
        return sInstance;
    }

    /** Writes the response held by cached into dir, under the file name for key. */
    public void fileWasGood(String key, File dir, CachedObject cached) throws IOException {
        File file = new File(dir, BufferedDiskBasedCache.getFilenameForKey(key));
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeUTF(key);
            out.writeUTF(cached.etag != null ? cached.etag : "");
            out.writeLong(cached.getExpires());
            out.writeInt(cached.data.length);
            out.write(cached.data);
        }
    }

    /** The entry in a file written by fileWasGood. */
    public Entry getEntryFromDisk(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a cache file: " + file);
            }
            Entry entry = new Entry();
            entry.key = in.readUTF();
            entry.etag = in.readUTF();
            entry.expires = in.readLong();
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        }
    }
}
