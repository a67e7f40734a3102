/*
 * Reports an asynchronous result, or a failure given as code and message.
 */
package com.obtaren.qwnote.iot.callback;

public interface Callback<T> {
    void onSuccess(T t);

    void onException(String code, String msg);
}
