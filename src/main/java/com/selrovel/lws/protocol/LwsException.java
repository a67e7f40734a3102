/*
 * Failure of an LWS session: a refused or broken handshake, or a frame that does not decrypt.
 */
package com.selrovel.lws.protocol;

import java.io.IOException;

public class LwsException extends IOException {
    public LwsException(String message) {
        super(message);
    }
}
