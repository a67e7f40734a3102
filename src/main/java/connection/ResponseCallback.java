/*
 * Receives the response to one request.
 */
package connection;

public interface ResponseCallback<R> {
    void onResponse(R response);
}
