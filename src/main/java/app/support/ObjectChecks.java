/*
 * Throws a bare NullPointerException whenever the given reference is null.
 */
package app.support;

public final class ObjectChecks {

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }
}
