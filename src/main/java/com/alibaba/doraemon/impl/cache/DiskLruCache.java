/*
 * A size-bounded cache of entries on disk, each holding valueCount values in files named after
 * the MD5 of its key plus the value's index. An edit writes each value it opens to a ".tmp" file
 * (fresh, appended to the stored value, or continuing it from an offset) and commit puts those in
 * place. Entries are kept in access order; once the total size passes maxSize the least recently
 * used ones are removed. open rebuilds the index from the directory, oldest file first. After
 * close or delete every call but those two throws IllegalStateException.
 */
package com.alibaba.doraemon.impl.cache;

import com.alibaba.doraemon.utils.MD5Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class DiskLruCache implements Closeable {
    /** Editor.newOutputStream modes: a new value, one appended to the stored value, or one continued from an offset. */
    static final int MODE_NEW = 1;
    static final int MODE_APPEND = 2;
    static final int MODE_OFFSET = 3;

    public final int appVersion;
    public final int valueCount;
    private final File mDirectory;
    private final long mMaxSize;
    /** Stored entries by file name base, in access order, with their total size in bytes. */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private final Set<String> mEditing = new HashSet<String>();
    private long mSize;
    private boolean mClosed;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.mDirectory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.mMaxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        directory.mkdirs();
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("not a directory: " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (name.endsWith(".tmp") || dot <= 0) {
                file.delete();
                continue;
            }
            String base = name.substring(0, dot);
            Long size = cache.mEntries.get(base);
            cache.mEntries.put(base, (size == null ? 0 : size) + file.length());
            cache.mSize += file.length();
        }
        cache.trimToSize();
        return cache;
    }

    public synchronized Editor edit(String key) {
        checkNotClosed();
        String base = MD5Util.md5(key);
        if (!mEditing.add(base)) {
            return null;
        }
        return new Editor(base);
    }

    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        String base = MD5Util.md5(key);
        if (mEntries.get(base) == null) {
            return null;
        }
        InputStream[] streams = new InputStream[valueCount];
        long[] lengths = new long[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(base, i);
            lengths[i] = file.length();
            try {
                streams[i] = new FileInputStream(file);
            } catch (IOException e) {
                for (int j = 0; j < i; j++) {
                    try {
                        streams[j].close();
                    } catch (IOException ignored) {
                    }
                }
                throw e;
            }
        }
        return new Snapshot(streams, lengths);
    }

    public synchronized boolean remove(String key) {
        checkNotClosed();
        return removeEntry(MD5Util.md5(key));
    }

    public synchronized long size() {
        checkNotClosed();
        return mSize;
    }

    public File getDirectory() {
        return mDirectory;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    @Override
    public synchronized void close() throws IOException {
        mClosed = true;
    }

    /** Closes the cache and deletes every file in its directory. */
    public synchronized void delete() throws IOException {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mEntries.clear();
        mSize = 0;
    }

    private File valueFile(String base, int index) {
        return new File(mDirectory, base + "." + index);
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private boolean removeEntry(String base) {
        Long size = mEntries.remove(base);
        if (size == null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            valueFile(base, i).delete();
        }
        mSize -= size;
        return true;
    }

    private void trimToSize() {
        Iterator<String> eldest = new ArrayList<String>(mEntries.keySet()).iterator();
        while (mSize > mMaxSize && eldest.hasNext()) {
            String base = eldest.next();
            if (!mEditing.contains(base)) {
                removeEntry(base);
            }
        }
    }

    public final class Editor {
        private final String mBase;
        private final List<Integer> mWritten = new ArrayList<Integer>();

        private Editor(String base) {
            mBase = base;
        }

        /**
         * Opens value index for writing: mode MODE_NEW starts it empty, MODE_APPEND after the
         * stored bytes, MODE_OFFSET after the first offset stored bytes. Nothing is stored until
         * commit.
         */
        public OutputStream newOutputStream(int index, int mode, long offset) throws IOException {
            File clean = valueFile(mBase, index);
            File dirty = new File(mDirectory, mBase + "." + index + ".tmp");
            dirty.delete();
            if (mode != MODE_NEW && clean.exists()) {
                copy(clean, dirty, mode == MODE_OFFSET ? Math.min(offset, clean.length()) : clean.length());
            }
            if (!mWritten.contains(index)) {
                mWritten.add(index);
            }
            return new FileOutputStream(dirty, true);
        }

        /** Puts the written values in place; values not written keep their stored bytes, or start empty. */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                mEditing.remove(mBase);
                checkNotClosed();
                Long old = mEntries.get(mBase);
                long size = 0;
                for (int i = 0; i < valueCount; i++) {
                    File clean = valueFile(mBase, i);
                    if (mWritten.contains(i)) {
                        File dirty = new File(mDirectory, mBase + "." + i + ".tmp");
                        clean.delete();
                        if (!dirty.renameTo(clean)) {
                            throw new IOException("cannot store " + clean);
                        }
                    } else if (!clean.exists()) {
                        clean.createNewFile();
                    }
                    size += clean.length();
                }
                mSize += size - (old == null ? 0 : old);
                mEntries.put(mBase, size);
                trimToSize();
            }
        }
    }

    public static final class Snapshot {
        private final InputStream[] mStreams;
        private final long[] mLengths;

        private Snapshot(InputStream[] streams, long[] lengths) {
            mStreams = streams;
            mLengths = lengths;
        }

        public InputStream getInputStream(int index) {
            return mStreams[index];
        }

        public long getLength(int index) {
            return mLengths[index];
        }
    }

    private static void copy(File from, File to, long count) throws IOException {
        RandomAccessFile in = new RandomAccessFile(from, "r");
        try {
            FileOutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long left = count;
                int read;
                while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
