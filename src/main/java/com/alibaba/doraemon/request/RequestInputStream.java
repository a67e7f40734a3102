/*
 * The body stream of a request's response, which knows its length.
 */
package com.alibaba.doraemon.request;

import java.io.InputStream;

public abstract class RequestInputStream extends InputStream {
    /** The number of bytes the stream holds in all. */
    public abstract long length();
}
