// Stand-in for kalium's JNI binding class Sodium (static libsodium calls with array offsets), which no registry
// serves; it hands each call on to kalium's served jnr-ffi binding (NaCl.sodium(), libsodium from the system).
package org.abstractj.kalium;

import java.util.Arrays;

import jnr.ffi.byref.LongLongByReference;

public final class Sodium {
    private Sodium() {
    }

    public static int sodium_init() {
        return NaCl.sodium().sodium_init() < 0 ? -1 : 0;
    }

    public static void randombytes_buf(byte[] buf, int size) {
        NaCl.sodium().randombytes(buf, size);
    }

    public static int crypto_scalarmult_base(byte[] q, byte[] n) {
        return NaCl.sodium().crypto_scalarmult_base(q, n);
    }

    public static int crypto_scalarmult(byte[] q, byte[] n, byte[] p) {
        return NaCl.sodium().crypto_scalarmult_curve25519(q, n, p);
    }

    /** Encrypts m[0, mlen) into c from cOffset on; clen[0] gets the ciphertext length (tag included). */
    public static int crypto_aead_chacha20poly1305_encrypt(byte[] c, int cOffset, int[] clen, byte[] m, int mlen,
                                                           byte[] ad, int adlen, byte[] nsec, byte[] npub, byte[] k) {
        byte[] out = new byte[mlen + 16];
        LongLongByReference len = new LongLongByReference();
        int rc = NaCl.sodium().crypto_aead_chacha20poly1305_encrypt(out, len, m, mlen, ad, adlen, nsec, npub, k);
        if (rc == 0) {
            System.arraycopy(out, 0, c, cOffset, len.intValue());
            clen[0] = len.intValue();
        }
        return rc;
    }

    /** Decrypts c[cOffset, cOffset + clen) into m; mlen[0] gets the plaintext length, 0 when the tag fails. */
    public static int crypto_aead_chacha20poly1305_decrypt(byte[] m, int[] mlen, byte[] nsec, byte[] c, int cOffset,
                                                           int clen, byte[] ad, int adlen, byte[] npub, byte[] k) {
        byte[] out = new byte[Math.max(clen - 16, 0)];
        LongLongByReference len = new LongLongByReference();
        int rc = NaCl.sodium().crypto_aead_chacha20poly1305_decrypt(out, len, nsec,
                Arrays.copyOfRange(c, cOffset, cOffset + clen), clen, ad, adlen, npub, k);
        if (rc == 0) {
            System.arraycopy(out, 0, m, 0, len.intValue());
            mlen[0] = len.intValue();
        }
        return rc;
    }
}
