/*
 * A RequestInputStream over a pooled buffer, bytes, a local file or another stream, which knows
 * its length. Streams over memory can be marked and reset.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every read, skip, mark, reset and close goes straight to the wrapped stream. Only the length is
 * held here; it is fixed when the stream is built and does not shrink as bytes are read.
 */
public class OutInputStream extends RequestInputStream {
    private final InputStream mInput;
    private final long mLength;

    /**
     * Private, so a stream is built only through the factories below, each of which pairs a stream
     * with its length.
     */
    private OutInputStream(InputStream input, long length) {
        mInput = input;
        mLength = length;
    }

    /**
     * The length is reported as given and is not checked against the buffer; InputStreamRequest
     * passes the buffer's own size.
     */
    public static OutInputStream fromPooledByteBuffer(PooledByteBuffer buffer, long length) {
        return new OutInputStream(new PooledByteBufferInputStream(buffer), length);
    }

    public static OutInputStream fromBytes(byte[] bytes) {
        // A null array becomes an empty one, so the stream reads nothing and reports length 0.
        byte[] data = bytes == null ? new byte[0] : bytes;
        return new OutInputStream(new ByteArrayInputStream(data), data.length);
    }

    /**
     * The length is not checked against the stream, so the caller must give the right one.
     */
    public static OutInputStream fromInputStream(InputStream input, long length) {
        return new OutInputStream(input, length);
    }

    /** A stream over file, or null when there is no such file. */
    public static OutInputStream fromLocalFile(File file) throws FileNotFoundException {
        // A null file, a missing path or a directory returns null instead of throwing.
        // FileNotFoundException can still come from a file that exists but cannot be opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        // The length is the file's size at the moment it is opened.
        return new OutInputStream(new BufferedInputStream(new FileInputStream(file)), file.length());
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public int read() throws IOException {
        return mInput.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mInput.read(buffer, offset, length);
    }

    @Override
    public long skip(long n) throws IOException {
        return mInput.skip(n);
    }

    @Override
    public int available() throws IOException {
        return mInput.available();
    }

    @Override
    public boolean markSupported() {
        // The answer comes from the wrapped stream, so a caller must check it before relying on
        // mark and reset.
        return mInput.markSupported();
    }

    @Override
    public synchronized void mark(int readLimit) {
        mInput.mark(readLimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        mInput.reset();
    }

    @Override
    public void close() throws IOException {
        mInput.close();
    }
}
