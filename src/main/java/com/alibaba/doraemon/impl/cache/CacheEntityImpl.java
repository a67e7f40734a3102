/*
 * A value read from the disk cache: its data stream (value 0), the meta stored beside it, the
 * data length and whether the value was stored complete.
 */
package com.alibaba.doraemon.impl.cache;

import com.alibaba.doraemon.cache.CacheEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class CacheEntityImpl implements CacheEntity {
    private final InputStream mData;
    private final byte[] mMeta;
    private final long mLength;
    private final boolean mIntegrity;

    CacheEntityImpl(InputStream data, byte[] meta, long length, boolean integrity) {
        mData = data;
        mMeta = meta;
        mLength = length;
        mIntegrity = integrity;
    }

    /** A complete value of the small store: its data bytes and description. */
    CacheEntityImpl(byte[] data, byte[] meta) {
        this(new ByteArrayInputStream(data), meta, data.length, true);
    }

    @Override
    public boolean isIntegrity() {
        return mIntegrity;
    }

    @Override
    public void closeCacheData() {
        if (mData != null) {
            try {
                mData.close();
            } catch (IOException ignored) {
                // the stream is dropped either way
            }
        }
    }

    @Override
    public InputStream getCacheData() {
        return mData;
    }

    @Override
    public byte[] getMeta() {
        return mMeta;
    }

    @Override
    public long getLength() {
        return mLength;
    }
}
