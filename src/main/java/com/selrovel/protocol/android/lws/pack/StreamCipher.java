/*
 * Its nested checked CipherException reports failed packet decryption.
 */
package com.selrovel.protocol.android.lws.pack;

public interface StreamCipher {
  class CipherException extends Exception {
    public CipherException(String message) {
      super(message);
    }
  }
}
