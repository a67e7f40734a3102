/*
 * FrameCodec variant whose encoder returns null and creates no EncoderState. Decoding works as in
 * the base class, with a zip threshold of 150, a 1000-byte buffer and a shrink after one idle
 * cycle.
 */
package app.lwp.transport;

import app.net.Message2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Codec that keeps no encoder state and whose encoder produces nothing.
 */
public final class NoOpFrameCodec extends FrameCodec {
    public NoOpFrameCodec() {
        this(150, 1000, 1);
    }

    public NoOpFrameCodec(int zipThreshold, int bufferSize, int maxIdleCycles) {
        super(zipThreshold, bufferSize, maxIdleCycles);
    }

    @Override
    public final void initState() {
    }

    @Override
    public final ByteBuffer encode(Message2 message) throws IOException {
        return null;
    }
}
