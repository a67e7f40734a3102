/*
 * A chain that is linked wrongly, such as a link that calls next without a successor. Unchecked,
 * since it is a fault of the chain and not of the request.
 */
package com.alibaba.doraemon.impl.request.http.chain;

public class RequestChainException extends RuntimeException {
    public RequestChainException(String message) {
        super(message);
    }
}
