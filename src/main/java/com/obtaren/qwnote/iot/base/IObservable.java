/*
 * Contract for a value holder that notifies registered IObserver instances, optionally right at
 * registration.
 */
package com.obtaren.qwnote.iot.base;

public interface IObservable<T> {
    void flush(T value);

    T get();

    void regist(IObserver<T> observer);

    void regist(IObserver<T> observer, boolean notifyNow);

    void reset(T value);

    boolean set(T value);

    void unregist(IObserver<T> observer);
}
