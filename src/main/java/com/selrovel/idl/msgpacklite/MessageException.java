/*
 * Thrown when a value can't be packed or unpacked as a message.
 */
package com.selrovel.idl.msgpacklite;

public class MessageException extends RuntimeException {
    public MessageException(String message) {
        super(message);
    }

    public MessageException(Throwable cause) {
        super(cause);
    }
}
