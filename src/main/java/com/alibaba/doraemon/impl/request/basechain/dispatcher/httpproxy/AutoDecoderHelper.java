/*
 * Picks a streaming decompressor for an OkHttp response by reading its Content-Encoding header. A
 * single value equal to gzip or deflate, ignoring case, selects the shared GzipAutoDecoder or
 * DeflateAutoDecoder, and anything else selects none. One lazily created instance holds both
 * decoders, so HttpProxyDispatcher gets the same decoder objects for every response, and the
 * decoders keep no per-response fields.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import java.util.List;

import okhttp3.Headers;
import okhttp3.Response;

public class AutoDecoderHelper {

    private static final String HEADER_KEY_CONTENT_ENCODING = "content-encoding";
    private static final String HEADER_VALUE_CONTENT_GZIP_ENCODING = "gzip";
    private static final String HEADER_VALUE_CONTENT_DEFLATE_ENCODING = "deflate";

    /**
     * Marked volatile so the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile AutoDecoderHelper sInstance;

    public static AutoDecoderHelper getInstance() {
        if (null == sInstance) {
            synchronized (AutoDecoderHelper.class) {
                if (null == sInstance) {
                    sInstance = new AutoDecoderHelper();
                }
            }
        }
        return sInstance;
    }

    private final GzipAutoDecoder mGzipAutoDecoder;
    private final DeflateAutoDecoder mDeflateAutoDecoder;

    private AutoDecoderHelper() {
        this.mGzipAutoDecoder = new GzipAutoDecoder();
        this.mDeflateAutoDecoder = new DeflateAutoDecoder();
    }

    private boolean isContentDeflateEncoded(Response osResponse) {
        Headers headers = osResponse.headers();
        if (null == headers) {
            return false;
        }
        // OkHttp matches header names case-insensitively, so the lowercase key also finds
        // "Content-Encoding". Each repeated header line becomes one list element, and an absent
        // header gives an empty list, which the size check then rejects.
        List<String> list = osResponse.headers(HEADER_KEY_CONTENT_ENCODING);
        if (null == list) {
            return false;
        }
        if (list.size() != 1) { // 认为是多个字段值
            return false;
        }
        String encodeInfo = list.get(0);
        //noinspection SimplifiableIfStatement
        if (!HEADER_VALUE_CONTENT_DEFLATE_ENCODING.equalsIgnoreCase(encodeInfo)) {
            return false;
        }
        return true;
    }

    private boolean isContentGzipEncoded(Response osResponse) {
        Headers headers = osResponse.headers();
        if (null == headers) {
            return false;
        }
        List<String> list = osResponse.headers(HEADER_KEY_CONTENT_ENCODING);
        if (null == list) {
            return false;
        }
        if (list.size() != 1) { // 认为是多个字段值
            return false;
        }
        String encodeInfo = list.get(0);
        //noinspection SimplifiableIfStatement
        if (!HEADER_VALUE_CONTENT_GZIP_ENCODING.equalsIgnoreCase(encodeInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Gzip is tried first, and because both checks demand exactly one value, at most one of them
     * can match. For example, "Content-Encoding: GZIP" returns the gzip decoder, while "br" or two
     * Content-Encoding lines return null.
     */
    public IAutoDecoder getAutoDecoder(Response osResponse) {
        if (isContentGzipEncoded(osResponse)) {
            return mGzipAutoDecoder;
        }

        if (isContentDeflateEncoded(osResponse)) {
            return mDeflateAutoDecoder;
        }

        return null;
    }

    /**
     * Returns true in exactly the cases where getAutoDecoder returns a decoder.
     */
    public boolean needAuthDecode(Response osResponse) {
        return isContentGzipEncoded(osResponse) || isContentDeflateEncoded(osResponse);
    }


}
