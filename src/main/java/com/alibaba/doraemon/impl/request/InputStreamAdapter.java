/*
 * A source of bytes that a request or a media copy opens once and closes when done; close
 * releases the opened stream and never throws.
 */
package com.alibaba.doraemon.impl.request;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamAdapter {
    private InputStream mStream;

    protected abstract InputStream openStream() throws IOException;

    public InputStream open() throws IOException {
        close();
        mStream = openStream();
        return mStream;
    }

    public void close() {
        Closeable stream = mStream;
        mStream = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }
}
