/*
 * The hello that opens a WTLS session: the client's key-exchange hello frame of its SecureChannel, plus the
 * id of an earlier session when one is resumed.
 */
package com.selrovel.lws.protocol;

import app.crypto.SecureChannel;

public final class HelloRequest {
    public final SecureChannel channel;

    public HelloRequest(SecureChannel channel) {
        this.channel = channel;
    }

    /** The resumed session's id (attribute 0 of the hello), or null for a new session. */
    public byte[] sessionId() {
        return channel.getSessionKey();
    }
}
