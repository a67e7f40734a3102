/*
 * Wraps libsodium's ChaCha20-Poly1305 AEAD as a stream cipher over one fixed 32-byte key. Each
 * direction has its own 8-byte nonce, which is random on first request and is stepped by one
 * before every encrypt or decrypt call, so both ends must process messages in the same order.
 */
package app.crypto;

import com.selrovel.protocol.android.lws.pack.StreamCipher;

import java.nio.ByteBuffer;

import org.abstractj.kalium.Sodium;

public final class ChaCha20Cipher implements StreamCipher {
    public final byte[] key;
    public byte[] encryptNonce = null;
    public byte[] decryptNonce = null;

    /**
     * A null key, or any key that is not exactly 32 bytes long, is rejected because the AEAD key
     * size is fixed.
     */
    public ChaCha20Cipher(byte[] key) {
        if (key == null || key.length != 32) {
            throw new RuntimeException("chacha20 key err");
        }
        this.key = key;
    }

    /**
     * SecureChannel reads both nonces while building its hello packet, so these getters are what
     * create them; later calls return the same array.
     */
    public final byte[] getEncryptNonce() {
        if (this.encryptNonce == null) {
            this.encryptNonce = new byte[8];
            Sodium.randombytes_buf(this.encryptNonce, 8);
        }
        return this.encryptNonce;
    }

    public final byte[] getDecryptNonce() {
        if (this.decryptNonce == null) {
            this.decryptNonce = new byte[8];
            Sodium.randombytes_buf(this.decryptNonce, 8);
        }
        return this.decryptNonce;
    }

    @Override
    public final int encrypt(ByteBuffer buffer, ByteBuffer output) {
        byte[] nonce = this.encryptNonce;
        byte[] nextNonce = nonce != null ? increaseNone(nonce) : null;
        // The Poly1305 tag adds 16 bytes, so 100 plaintext bytes need 116 bytes free in output;
        // otherwise nothing is written and 0 is returned.
        if (buffer.remaining() == 0 || output.remaining() < buffer.remaining() + 16) {
            return 0;
        }
        int[] written = new int[1];
        Sodium.crypto_aead_chacha20poly1305_encrypt(output.array(), output.position(), written, buffer.array(), buffer.remaining(), null, 0, null, nextNonce, this.key);
        output.position(written[0] + output.position());
        return written[0];
    }

    @Override
    public final int decrypt(ByteBuffer input, ByteBuffer output) {
        byte[] nonce = this.decryptNonce;
        byte[] nextNonce = nonce != null ? increaseNone(nonce) : null;
        if (output == null) {
            return 0;
        }
        // The ciphertext includes the 16-byte tag, so output needs room only for the input length
        // minus 16.
        if (input.remaining() != 0 && output.remaining() + 16 >= input.remaining()) {
            int[] written = new int[1];
            Sodium.crypto_aead_chacha20poly1305_decrypt(output.array(), written, null, input.array(), input.position(), input.remaining(), null, 0, nextNonce, this.key);
            return written[0];
        }
        return 0;
    }

    // Increments the nonce in place as a big-endian counter.
    private static byte[] increaseNone(byte[] nonce) {
        // For example, {0x00, 0x01, 0xFF} becomes {0x00, 0x02, 0x00}, and an all-0xFF nonce wraps
        // to all zeros.
        for (int index = nonce.length - 1; index >= 0; index--) {
            if ((nonce[index] & 255) < 255) {
                nonce[index] = (byte) (nonce[index] + 1);
                return nonce;
            }
            nonce[index] = 0;
        }
        return nonce;
    }
}
