/*
 * Receives the value an observable reports through onChange.
 */
package com.obtaren.qwnote.iot.base;

public interface IObserver<T> {
    void onChange(T data);
}
