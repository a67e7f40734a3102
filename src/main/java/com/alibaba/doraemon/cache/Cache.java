/*
 * A disk cache of values by key: whole values written at once, or streamed ("huge") values
 * written from a stream, at an offset or appended, each with optional meta and an integrity flag
 * that tells a complete value from a partial one.
 */
package com.alibaba.doraemon.cache;

import java.io.InputStream;

public interface Cache {
    boolean write(String key, byte[] data, byte[] meta);

    boolean write(String key, byte[] data, int size, byte[] meta);

    boolean wirteHuge(String key, InputStream fromStream, byte[] meta);

    boolean wirteHuge(String key, long offset, InputStream fromStream, boolean integrity, byte[] meta);

    boolean appendHuge(String key, InputStream fromStream, byte[] meta);

    /** Whether the key holds a complete value. */
    boolean has(String key);

    CacheEntity read(String key);

    boolean remove(String key);

    boolean clear();

    long getCacheSize();

    void setAppCacheFactor(float factor);

    void setSdcardFactor(float factor);

    void setCacheDir(String dir);

    void setCacheSizeExtendTimes(int times);

    void close();
}
