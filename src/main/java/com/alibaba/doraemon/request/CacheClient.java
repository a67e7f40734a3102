/*
 * Where a request's data is kept between runs: read, saved (whole or a segment at a time) and
 * removed by request. headers is the entry's header map as JSON bytes.
 */
package com.alibaba.doraemon.request;

import java.io.InputStream;

public interface CacheClient {
    Response onReadData(Request request);

    /** Saves size bytes of stream (size -1 or 0: up to its end); false when nothing was saved. */
    boolean onSaveData(Request request, InputStream stream, long size, byte[] headers);

    /** Writes stream at offset of the cached data; end marks the data complete. */
    boolean onSaveSegmentData(Request request, long offset, InputStream stream, boolean end, byte[] headers);

    void onRemoveData(Request request);
}
