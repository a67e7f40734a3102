/*
 * Stack of open containers: types and remaining at index top describe the innermost container, and
 * slot 0 is the top level.
 */
package packer;

public final class PackerState {
    public int top = 0;
    /**
     * The stack has 128 fixed slots, so nesting that pushes top past 127 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final byte[] types = new byte[128];
    public final int[] remaining = new int[128];

    public PackerState() {
        this.types[this.top] = 0;
    }

    public final void advance() {
        this.remaining[this.top]--;
    }
}
