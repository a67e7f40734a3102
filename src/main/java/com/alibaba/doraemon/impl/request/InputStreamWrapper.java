/*
 * Passes a response body through and tells a monitor how many bytes each read gave, so that a
 * download reports its progress while a cache client pulls it; reads stop once the request is
 * cancelled.
 */
package com.alibaba.doraemon.impl.request;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends InputStream {
    public interface InputStreamMonitor {
        void onReadCount(int count);
    }

    private final InputStream mInput;
    private final VolleyRequest<?> mRequest;
    private InputStreamMonitor mMonitor;

    public InputStreamWrapper(InputStream input, VolleyRequest<?> request) {
        mInput = input;
        mRequest = request;
    }

    public void setMonitor(InputStreamMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mRequest != null && mRequest.isCanceled()) {
            throw new IOException("request is canceled");
        }
        int count = mInput.read(buffer, offset, length);
        if (mMonitor != null) {
            mMonitor.onReadCount(count);
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        return mInput.available();
    }

    @Override
    public void close() throws IOException {
        mInput.close();
    }
}
