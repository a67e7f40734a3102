/*
 * What a transport tells about a response beyond its body: the response headers and the protocol
 * that carried it.
 */
package com.alibaba.doraemon.impl.request.model;

public interface IExtraInfo {
    IHeaders headers();

    String protocol();
}
