/*
 * Checks an Ed25519 signature against a public key given as raw bytes. The key is wrapped for the
 * platform by putting the fixed X509_PREFIX bytes in front of it, then parsed with
 * X509EncodedKeySpec. Any exception gives false, so a bad signature, a null or wrong-length key
 * and a platform without Ed25519 all give the same result.
 */
package app.deviceinfo;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class Ed25519Verifier {
    private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    public static boolean verifySignature(byte[] message, byte[] signature, byte[] rawPublicKey) {
        try {
            // The encoded key is the prefix followed by the raw key bytes, in that order;
            // X509EncodedKeySpec needs the whole encoding in one array.
            byte[] encoded = new byte[X509_PREFIX.length + rawPublicKey.length];
            System.arraycopy(X509_PREFIX, 0, encoded, 0, X509_PREFIX.length);
            System.arraycopy(rawPublicKey, 0, encoded, X509_PREFIX.length, rawPublicKey.length);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
