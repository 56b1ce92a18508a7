/*
 * Stores each key's values as files in one directory and keeps no journal: recency and size are
 * read from the file system on each flush. edit() reserves the key in the editing set and returns
 * an Editor. The Editor writes temporary files and then either commits, which renames them and
 * trims the cache, or aborts, which deletes them. Both paths release the key. get() refreshes the
 * value file's modification time and returns a Snapshot that opens the file on demand.
 */
package com.android.bitmapfun.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A disk cache of bounded size. The value at index i of a key is the file "key.i" in the cache
 * directory. An edit writes temporary files that commit() renames into place, so a reader only
 * ever sees whole values. Each read marks its file as used; once the files grow past the size
 * given to open(), the least recently used ones are deleted.
 */
public final class DiskLruCache {
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final long maxSize;
    /**
     * Keys with an open Editor; guarded by the cache's monitor, including in Editor.abort.
     */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        // An existing directory is reused as it is; its files count toward the size at the next
        // flush.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create cache directory " + directory);
        }
        return new DiskLruCache(directory, maxSize);
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * @return the entry of the key, or null when the key has no committed value
     */
    public synchronized Snapshot get(String key) {
        // Only index 0 decides whether the key exists.
        File file = valueFile(key, 0);
        if (!file.isFile()) {
            return null;
        }
        // Touching the modification time is how a read counts as use in flush's ordering.
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(key);
    }

    /**
     * @return an editor for the key, or null while another edit of the same key is open
     */
    public synchronized Editor edit(String key) {
        // Set.add returns false for a key that is already being edited, so two edits of one key
        // never overlap.
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Deletes the least recently used values until the cache is within its size.
     */
    public synchronized void flush() {
        // Null when the directory is missing or unreadable, for example after delete().
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            // Temporary files are included in the total, but the loop below never deletes them.
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Compared by sign instead of casting the difference, which could overflow int.
                long diff = a.lastModified() - b.lastModified();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        // Example: with maxSize 10 MB and 12 MB of files, deleting a 3 MB oldest file leaves 9 MB
        // and ends the loop.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            if (!files[i].getName().endsWith(TEMP_SUFFIX)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }

    /**
     * Deletes every value and the cache directory.
     */
    public synchronized void delete() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Succeeds only once the directory is empty; open() recreates it.
        directory.delete();
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    public final class Snapshot {
        private final String key;

        private Snapshot(String key) {
            this.key = key;
        }

        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(valueFile(key, index));
        }
    }

    public final class Editor {
        private final String key;
        private final List<File> written = new ArrayList<File>();
        private final List<Integer> indexes = new ArrayList<Integer>();

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // The name follows the pattern key.index.<random>.tmp, so concurrent edits of
            // different keys never clash in the shared directory.
            File temp = File.createTempFile(key + "." + index + ".", TEMP_SUFFIX, directory);
            written.add(temp);
            indexes.add(index);
            return new FileOutputStream(temp);
        }

        public void commit() throws IOException {
            try {
                for (int i = 0; i < written.size(); i++) {
                    File target = valueFile(key, indexes.get(i));
                    // If a rename fails, the IOException still runs abort in the finally block,
                    // which deletes the remaining temporary files and frees the key.
                    if (!written.get(i).renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                }
            } finally {
                // Also runs after a successful commit: the renamed temporary paths no longer
                // exist, so it only clears the list and releases the key.
                abort();
            }
            // Trimming after every commit keeps the directory within maxSize as values are added.
            flush();
        }

        public void abort() {
            for (File temp : written) {
                temp.delete();
            }
            written.clear();
            // Synchronized on the outer cache because edit() also changes editing.
            synchronized (DiskLruCache.this) {
                editing.remove(key);
            }
        }
    }
}
