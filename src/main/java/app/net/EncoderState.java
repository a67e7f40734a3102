/*
 * The encoder state a FrameCodec starts with; encoding keeps nothing between messages, so it holds
 * no fields.
 */
package app.net;

public final class EncoderState {
}
