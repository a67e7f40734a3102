/*
 * Receives an operation's outcome: a typed value, or an exception.
 */
package app.bluetooth2;

public interface ResultCallback<T> {
    
    void onSuccess(T t);
    
    void onFailure(Exception e);
}
