/*
 * Receives one result value.
 */
package callback;

public interface ResultCallback<T> {
    void apply(T result);
}
