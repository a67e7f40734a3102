/*
 * Abstract sender of a byte payload to a URL that reports back through a RequestListener.
 */
package com.selrovel.idl.client;

public abstract class Transport {
    public abstract void request(String url, byte[] data, RequestParams params, RequestListener<byte[]> callback);


}
