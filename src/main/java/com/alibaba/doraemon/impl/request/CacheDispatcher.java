/*
 * TODO
 */
package com.alibaba.doraemon.impl.request;

public class CacheDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public CacheDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
    }
}
