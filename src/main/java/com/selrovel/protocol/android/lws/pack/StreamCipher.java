/*
 * The cipher PackCodec encrypts and decrypts packet bodies with; its nested checked CipherException
 * reports failed packet decryption.
 */
package com.selrovel.protocol.android.lws.pack;

import java.nio.ByteBuffer;

public interface StreamCipher {
  int encrypt(ByteBuffer input, ByteBuffer output);

  int decrypt(ByteBuffer input, ByteBuffer output);

  class CipherException extends Exception {
    public CipherException(String message) {
      super(message);
    }
  }
}
