/*
 * Sets up one encrypted session and reassembles chunked incoming payloads. Both constructors build
 * a ChaCha20Cipher, hand it to a PackCodec and prepare a hello packet that carries both nonces.
 * The first constructor derives the key from a fresh key exchange, and the second reuses a known
 * key. unpack is then fed each received DataPacket and keeps partly filled chunks in pending
 * between calls.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import attribute.Attribute;
import app.logging.LwpLog;

import com.selrovel.protocol.android.lws.pack.DataPacket;
import com.selrovel.protocol.android.lws.pack.HelloRequestPacket;
import com.selrovel.protocol.android.lws.pack.PackCodec;

import org.abstractj.kalium.Sodium;

public final class SecureChannel {
    public static boolean kaliumLoaded;
    public final ByteBuffer buffer;
    public final AtomicInteger counter;
    public final HelloRequestPacket headerBuilder;
    public final LinkedList<DataPacket.Chunk> pending;
    public final PackCodec packer;

    static {
        kaliumLoaded = false;
        try {
            System.loadLibrary("kaliumjni");
            if (Sodium.sodium_init() == 0) {
                kaliumLoaded = true;
                LwpLog.logInfo("[lws] load kalium succ");
            }
        } catch (Throwable th) {
            LwpLog.logErrorWithThrowable("[lws] load kalium err", th);
        }
    }

    public final class PackException extends Exception {
        public PackException(String message) {
            super(message);
        }
    }

    /**
     * The X25519 shared secret with serverPublicKey becomes the cipher key, and the hello packet
     * carries the client public key and keyName instead of session data.
     */
    public SecureChannel(byte[] serverPublicKey, String keyName, String identity, String extension) {
        this.buffer = ByteBuffer.allocate(16384);
        this.pending = new LinkedList<>();
        this.counter = new AtomicInteger(0);
        KeyExchange keyExchange = new KeyExchange();
        byte[] sharedSecret = keyExchange.computeSharedSecret(serverPublicKey);
        ChaCha20Cipher chaCha20Cipher = new ChaCha20Cipher(sharedSecret);
        this.packer = new PackCodec(chaCha20Cipher);
        this.headerBuilder = PackCodec.buildHelloRequest(keyExchange.getPublicKey(), keyName, null, identity, chaCha20Cipher.getEncryptNonce(), chaCha20Cipher.getDecryptNonce(), extension);
    }

    /**
     * No key exchange happens here, so the hello packet carries sessionData in place of a public
     * key and key name.
     */
    public SecureChannel(byte[] sessionData, byte[] sharedKey, String identity, String extension) {
        this.buffer = ByteBuffer.allocate(16384);
        this.pending = new LinkedList<>();
        this.counter = new AtomicInteger(0);
        ChaCha20Cipher chaCha20Cipher = new ChaCha20Cipher(sharedKey);
        this.packer = new PackCodec(chaCha20Cipher);
        this.headerBuilder = PackCodec.buildHelloRequest(null, null, sessionData, identity, chaCha20Cipher.getEncryptNonce(), chaCha20Cipher.getDecryptNonce(), extension);
    }

    /** Drops the partial chunks and the chunk counter of the session the server asked to refresh. */
    public final void resetSession() {
        this.pending.clear();
        this.counter.set(0);
    }

    public static boolean isKaliumLoaded() {
        return kaliumLoaded;
    }

    public final byte[] getSessionKey() {
        // Returns the bytes of the hello header's first attribute, or null when that attribute or
        // its value is missing.
        Attribute attribute = this.headerBuilder.body.attributes.get(0);
        if (attribute != null) {
            Attribute.AttributeValue value = attribute.value;
            if (value != null) {
                return value.getBytes();
            }
        }
        return null;
    }

    // Collects chunked payloads; returns null until a chunk is complete.
    public final ByteBuffer unpack(DataPacket dataPacket) throws PackException {
        long chunkId = dataPacket.body.getNumericValue(0);
        long chunkSize = dataPacket.body.getNumericValue(1);
        ByteBuffer byteBuffer = null;
        DataPacket.Chunk chunk;
        // Attribute 0 is the chunk id and attribute 1 is the total size. An id of -1, or a size of
        // 0 or less, marks an unchunked packet, and its body is returned unchanged.
        if (chunkId != -1 && chunkSize > 0) {
            chunk = new DataPacket.Chunk((int) chunkId, chunkSize);
        } else {
            chunk = null;
        }
        if (chunk != null) {
            Iterator<DataPacket.Chunk> iterator = this.pending.iterator();
            DataPacket.Chunk existing;
            while (true) {
                if (!iterator.hasNext()) {
                    existing = null;
                    break;
                }
                existing = iterator.next();
                if (chunk.id == existing.id) {
                    break;
                }
            }
            if (existing == null) {
                this.pending.add(chunk);
            } else {
                chunk = existing;
            }
            try {
                ByteBuffer body = dataPacket.body.payload;
                // A body larger than the chunk buffer's free space is refused; the error is logged
                // and rethrown as PackException.
                if (body.remaining() > chunk.buffer.capacity() - chunk.buffer.position()) {
                    LwpLog.logError("chunk buffer overflow");
                    throw new RuntimeException("chunk buffer overflow");
                }
                chunk.buffer.put(body);
            } catch (Exception e) {
                LwpLog.logError("[pack] chunk push err, id " + chunk.id + " size " + chunk.length);
                throw new PackException(e.getMessage());
            }
            // For a size of 100 sent as 60 and then 40 bytes, the first call returns null. The
            // second call reaches 100, flips the buffer so it is read from the start, and returns
            // it.
            if (chunk.buffer.position() >= chunk.length) {
                chunk.buffer.flip();
                byteBuffer = chunk.buffer;
            }
            // At most five partial chunks are kept; adding a sixth drops the oldest one.
            if (this.pending.size() > 5) {
                this.pending.remove(0);
            }
            // A finished chunk leaves pending, so a later packet with the same id starts a new
            // buffer.
            if (byteBuffer != null) {
                this.pending.remove(chunk);
            }
            return byteBuffer;
        }
        return dataPacket.body.payload;
    }
}
