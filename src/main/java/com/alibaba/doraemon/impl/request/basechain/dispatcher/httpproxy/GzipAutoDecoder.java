/*
 * Streams a gzip body through GZIPInputStream and delivers decompressed chunks to the request as
 * they arrive. Any failure, including a bad gzip header rejected by the constructor, becomes a
 * deliverError call instead of an exception.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.impl.request.VolleyRequest;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class GzipAutoDecoder extends BaseAutoDecoder {

    @Override
    public void decode(VolleyRequest<?> request, InputStream inputStream) {
        InputStream newInputStream = null;
        byte[] buffer = new byte[4096];
        int streamLength = 0;
        try {
            traceInfo(request, "HttpProxyDispatcher processStreaming, auto decode");
            newInputStream = new GZIPInputStream(inputStream);
            while (true) {
                int len = newInputStream.read(buffer);
                if (len == -1) { // 流的末尾
                    break;
                }
                streamLength += len;
                // As in the deflate decoder, each chunk is a copy of the bytes read and the count is
                // cumulative, so two full reads give 4096 then 8192.
                request.deliverProgress(Arrays.copyOf(buffer, len), streamLength);
            }
        } catch (Throwable t) {
            traceInfo(request, "processResponse exception: " + t.getMessage());
            request.deliverError(ERROR_CODE_LOCAL, "http response process error: " + t.getMessage());
        } finally {
            releaseCloseable(request, newInputStream);
        }
    }
}
