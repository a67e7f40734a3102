/*
 * Streams a zlib-wrapped deflate body through an InflaterInputStream and hands the request each
 * decompressed chunk as it is read. Failures are reported to the request through deliverError
 * rather than thrown, so the caller continues normally afterward.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.impl.request.VolleyRequest;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class DeflateAutoDecoder extends BaseAutoDecoder {

    @Override
    public void decode(VolleyRequest<?> request, InputStream inputStream) {
        InputStream newInputStream = null;
        byte[] buffer = new byte[4096];
        int streamLength = 0;
        try {
            traceInfo(request, "DeflateAutoDecoder processStreaming, auto decode");
            newInputStream = new InflaterInputStream(inputStream);
            while (true) {
                int len = newInputStream.read(buffer);
                if (len == -1) { // 流的末尾
                    break;
                }
                streamLength += len;
                // Each call gets a copy of the bytes just read, and the second argument is the
                // running total rather than this chunk's size. Reads of 4096 then 100 bytes give
                // calls with 4096 and 4196, and the second call's array holds the 100 new bytes.
                request.deliverProgress(Arrays.copyOf(buffer, len), streamLength);
            }
        } catch (Throwable t) {
            traceInfo(request, "DeflateAutoDecoder exception: " + t.getMessage());
            request.deliverError(ERROR_CODE_LOCAL, "http response process error: " + t.getMessage());
        } finally {
            // Closing the wrapper also closes the response stream it wraps. If the constructor
            // failed, the wrapper is null and nothing is closed here.
            releaseCloseable(request, newInputStream);
        }
    }
}
