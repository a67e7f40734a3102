/*
 * Single-method callback that hands over one result value of type T.
 */
package com.obtaren.qwnote.iot.callback;

public interface QuabezoCallback<T> {
    void callback(T t);
}
