/*
 * Holds one value and pushes it to registered observers, notifying on a set only when the value
 * changes unless force is on. set serializes writers on lock and runs update, which stores the
 * value, calls the onSet hook, then calls every observer with the stored value. reset stores a
 * value without notifying anyone, and flush delivers a one-off value and then drops all observers.
 */
package com.obtaren.qwnote.iot.base;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T> implements IObservable<T> {
    /**
     * Copy-on-write list, so iterating in flush or update walks a snapshot and an observer may
     * unregister itself inside its own callback.
     */
    public final CopyOnWriteArrayList observers = new CopyOnWriteArrayList();
    public final Object lock = new Object();
    protected T data;
    public final boolean force;

    public Observable() {
        this(null);
    }

    public Observable(T value) {
        this(value, false);
    }

    public Observable(T value, boolean force) {
        this.data = value;
        this.force = force;
    }

    @Override
    public void flush(T value) {
        Iterator iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            IObserver observer = (IObserver)iterator.next();
            observer.onChange(value);
        }

        this.observers.clear();
    }

    @Override
    public T get() {
        return this.data;
    }

    /**
     * Subclasses may override this to decide which changes count; the default rejects equal
     * values, including null replaced by null.
     */
    public boolean isValidSet(T oldValue, T newValue) {
        return !Objects.equals(oldValue, newValue);
    }

    public void onSet(T value) {
    }

    @Override
    public void regist(IObserver<T> observer) {
        this.regist(observer, false);
    }

    @Override
    public void regist(IObserver<T> observer, boolean notifyNow) {
        // Duplicates are ignored, so an observer registered twice is notified once, and notifyNow
        // has no effect the second time.
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
            if (notifyNow) {
                observer.onChange(this.data);
            }
        }

    }

    @Override
    public void reset(T value) {
        if (this.isValidSet(this.data, value)) {
            this.data = value;
        }

    }

    @Override
    public boolean set(T value) {
        synchronized(this.lock) {
            return this.update(value);
        }
    }

    @Override
    public void unregist(IObserver<T> observer) {
        this.observers.remove(observer);
    }

    /**
     * Called directly, it still takes lock around the notification; through set, the same monitor
     * is simply re-entered.
     */
    public final boolean update(T value) {
        // When force is set, observers are notified even if the value is unchanged
        if (!this.force && !this.isValidSet(this.data, value)) {
            return false;
        } else {
            this.data = value;
            this.onSet(value);
            synchronized(this.lock) {
                CopyOnWriteArrayList list = this.observers;
                Iterator iterator;
                if (list != null) {
                    for(iterator = list.iterator(); iterator.hasNext(); ((IObserver)iterator.next()).onChange(this.data)) {
                    }
                }
            }

            return true;
        }
    }
}
