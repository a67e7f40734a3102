/*
 * Receives the session events that ClientContext.onReadBytes finds among the frames it reads; the data
 * itself is returned to the caller.
 */
package com.selrovel.lws.protocol;

public interface LwsListener {
    /** The server accepted the hello (status 200, or 411 for a resumed session). */
    void onHandshake();

    /** The server pinged; the client answers with a pong. */
    void onPing();

    /** The answer to the client's own ping. */
    void onPong();

    void onFailure(LwsException e);
}
