/*
 * TODO
 */
package com.alibaba.doraemon.impl.request;

public class CacheFileDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public CacheFileDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
    }
}
