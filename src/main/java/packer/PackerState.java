/*
 * Stack of open containers: types and counts at index size describe the innermost container, and
 * slot 0 is the top level.
 */
package packer;

public final class PackerState {
    public int size = 0;
    /**
     * The stack has 128 fixed slots, so nesting that pushes size past 127 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final byte[] types = new byte[128];
    public final int[] counts = new int[128];

    public PackerState() {
        this.types[this.size] = 0;
    }

    public final void decrementCount() {
        int[] iArr = this.counts;
        int i = this.size;
        iArr[i] = iArr[i] - 1;
    }
}
