/*
 * Decodes an encoded response body as it streams and hands the decoded chunks to the request.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.impl.request.VolleyRequest;

import java.io.InputStream;

public interface IAutoDecoder {
    void decode(VolleyRequest<?> request, InputStream inputStream);
}
