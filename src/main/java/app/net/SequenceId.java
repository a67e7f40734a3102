/*
 * Identifies messages by a random-plus-counter prefix and a mutable sequence number, written as
 * "prefix sequence". create starts a fresh prefix at sequence 0, parse reads the text form back,
 * and nextSequence advances the number under the instance lock.
 */
package app.net;

import android.text.TextUtils;

import app.deviceinfo.DeviceInfo;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class SequenceId {
    public static final Random random = new Random();
    /**
     * Process-wide counter shared by every generated prefix; starts at 1 and only its low 16 bits
     * reach an id.
     */
    public static final AtomicInteger counter = new AtomicInteger(1);
    public final String prefix;
    public volatile int sequence;

    public SequenceId(String initPrefix, int initSequence) {
        prefix = initPrefix;
        sequence = initSequence;
    }

    public static SequenceId create() {
        return new SequenceId(generateId(), 0);
    }

    /**
     * Builds four bytes, two random then the counter's low 16 bits big-endian (count 258 gives 01
     * 02), and writes each nibble via the first sixteen base36Digits entries, giving eight
     * characters.
     */
    public static String generateId() {
        byte[] rand = new byte[2];
        random.nextBytes(rand);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(rand);

        int count = counter.getAndIncrement();
        byte[] countBytes = new byte[2];
        countBytes[0] = (byte)(count >>> 8);
        countBytes[1] = (byte)count;
        buffer.put(countBytes);
        byte[] seqBytes = buffer.array();

        char[] seqChars = new char[seqBytes.length * 2];
        int idx = 0;

        for (byte b : seqBytes) {
            seqChars[idx++] = DeviceInfo.base36Digits[(b >> 4) & 15];
            seqChars[idx++] = DeviceInfo.base36Digits[b & 15];
        }

        return new String(seqChars);
    }

    /**
     * Parses an ID of the form "prefix sequence".
     *
     * @param id the ID string
     * @return SequenceId instance, or null if the ID is malformed
     */
    public static SequenceId parse(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        String[] tokens = id.split(" ");
        // Exactly one separating space is required: "ab 3" parses, while "ab 3 x" and "ab  3" both
        // split into three tokens and return null.
        if (tokens.length != 2 || TextUtils.isEmpty(tokens[0]) || TextUtils.isEmpty(tokens[1])) {
            return null;
        }

        try {
            int sequence = Integer.parseInt(tokens[1]);
            return new SequenceId(tokens[0], sequence);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String getPrefix() {
        return prefix;
    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * Increase the value of sequence part.
     *
     * @return the increased sequence value
     */
    public final synchronized int nextSequence() {
        // Synchronized so concurrent callers each receive a distinct value; the volatile field
        // lets getSequence see it without the lock.
        sequence++;
        return sequence;
    }

    @Override
    public final String toString() {
        return prefix + " " + sequence;
    }
}
