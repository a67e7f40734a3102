/*
 * Generates a random 32-byte X25519 secret and its public key at construction. The shared secret
 * is computed on the first call and cached, so later calls ignore their argument.
 */
package app.crypto;

import org.abstractj.kalium.Sodium;

public final class KeyExchange {
    public byte[] sharedSecret;
    public final byte[] secretKey = new byte[32];
    public final byte[] publicKey = new byte[32];

    public KeyExchange() {
        Sodium.randombytes_buf(this.secretKey, 32);
        Sodium.crypto_scalarmult_base(this.publicKey, this.secretKey);
    }

    public final byte[] getPublicKey() {
        return this.publicKey;
    }

    public final byte[] computeSharedSecret(byte[] peerPublicKey) {
        if (this.sharedSecret == null) {
            this.sharedSecret = new byte[32];
            Sodium.crypto_scalarmult(this.sharedSecret, this.secretKey, peerPublicKey);
        }
        return this.sharedSecret;
    }
}
