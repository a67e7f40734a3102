/*
 * Makes the dispatchers that the request chain runs for a channel.
 */
package com.alibaba.doraemon.impl.request;

public class DispatcherFactory {
    public static Runnable getLWPDispatcher(InputStreamRequest request, ResponseDelivery delivery,
                                            DownloaderHandler.ExceptionHandler exceptionHandler) {
        return new LWPDispatcher(request, delivery, exceptionHandler);
    }
}
