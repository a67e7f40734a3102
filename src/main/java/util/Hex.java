/*
 * Decodes hexadecimal text, two characters a byte.
 */
package util;

public final class Hex {
    public static byte[] decodeHex(char[] data) {
        // Each byte needs two characters, so an odd length is rejected before any output is
        // allocated.
        if ((data.length & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters.");
        }
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for a non-hex character, upper or lower case alike.
            int hi = Character.digit(data[2 * i], 16);
            int lo = Character.digit(data[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Illegal hexadecimal character at " + (2 * i));
            }
            // For "af", hi 10 and lo 15 give 0xAF, stored as -81 in a signed byte.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
