package com.alibaba.doraemon.utils;

import java.util.ArrayList;
import java.util.List;

/** Keeps returned arrays for reuse; getBuf hands out the smallest kept array that is big enough. */
public class ByteArrayPool {
    private static final int MAX_POOL_BYTES = 256 * 1024;
    private static final List<byte[]> sBuffers = new ArrayList<>();
    private static int sPoolBytes;

    public static synchronized byte[] getBuf(int size) {
        byte[] best = null;
        for (byte[] buf : sBuffers) {
            if (buf.length >= size && (best == null || buf.length < best.length)) {
                best = buf;
            }
        }
        if (best == null) {
            return new byte[size];
        }
        sBuffers.remove(best);
        sPoolBytes -= best.length;
        return best;
    }

    public static synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > MAX_POOL_BYTES / 4) {
            return;
        }
        sBuffers.add(buf);
        sPoolBytes += buf.length;
        while (sPoolBytes > MAX_POOL_BYTES) {
            sPoolBytes -= sBuffers.remove(0).length;
        }
    }
}
