/*
 * A cache with one file per value, all in one folder. get returns an entry only when all its value
 * files exist. edit returns an editor that writes .tmp files and renames them on commit. flush
 * deletes the least recently modified files until the folder fits maxSize, then reports the fill
 * percentage to the listener.
 */
package com.galvotor.proguard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of cached files, one set of values per key (key.0, key.1, ...). An edit writes to
 * temporary files that commit moves into place; flush evicts the oldest entries above maxSize.
 */
public class DiskCache {
    public interface CacheListener {
        void onUpdate(int percent);
    }

    public CacheListener listener;
    private final File directory;
    private final int valueCount;
    private final long maxSize;

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing folder is reused, and the error is thrown only when the folder is missing
        // and can't be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("can't create " + directory);
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    private File file(String key, int index, boolean temp) {
        // For example, key "ab" with index 1 gives ab.1, or ab.1.tmp while an edit is open.
        return new File(directory, key + "." + index + (temp ? ".tmp" : ""));
    }

    /** The entry's files, or null when any of them is missing. */
    public synchronized CacheSnapshot get(String key) {
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = file(key, i, false);
            if (!files[i].isFile()) {
                return null;
            }
        }
        return new CacheSnapshot(files);
    }

    public synchronized CacheEditor edit(String key, long expectedSequence) {
        return new CacheEditor(key);
    }

    public synchronized void flush() {
        // Temporary files of open edits are neither counted nor evicted.
        File[] files = directory.listFiles((dir, name) -> !name.endsWith(".tmp"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        // Files are deleted one at a time, oldest first, so an entry can lose some of its values,
        // and get then returns null for it. With maxSize 1000 and three files of 400 each, only
        // the first is deleted, leaving 800.
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
        if (listener != null) {
            // In that case, 800 out of 1000 reports 80.
            listener.onUpdate((int) (size * 100 / maxSize));
        }
    }

    public static class CacheSnapshot {
        public final File[] files;

        CacheSnapshot(File[] files) {
            this.files = files;
        }
    }

    public class CacheEditor {
        private final String key;

        CacheEditor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(file(key, index, true));
        }

        public void commit() throws IOException {
            synchronized (DiskCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    File temp = file(key, i, true);
                    // A value with no temporary file keeps its old committed file. A failed rename
                    // stops the commit, with the earlier values already moved into place.
                    if (temp.exists() && !temp.renameTo(file(key, i, false))) {
                        throw new IOException("can't commit " + key);
                    }
                }
            }
        }

        public void abort() {
            for (int i = 0; i < valueCount; i++) {
                file(key, i, true).delete();
            }
        }
    }
}
