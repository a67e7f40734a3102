/*
 * Holds one value: get reads it, set replaces it, take removes it.
 */
package app.attributes;

public interface Slot<T>{

    T take();

    T get();

    void set(T val);

}
