/*
 * Returns its argument minus one, rejecting zero with a NullPointerException; negative values are
 * accepted unchanged in kind.
 */
package app.holmes;

public final class IntMath {
    public static final int checkedDecrement(int x) {
        // zero is rejected with a NullPointerException
        if (x == 0) {
            throw new NullPointerException();
        }
        return x - 1;
    }

    public IntMath() {
    }
}
