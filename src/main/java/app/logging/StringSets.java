/*
 * Adds four strings to a caller's set in one call; a HashSet keeps only one copy of any repeated
 * value.
 */
package app.logging;

import java.util.HashSet;

public final class StringSets {
    public static void addEach(HashSet target, String first, String second, String third, String fourth) {
        target.add(first);
        target.add(second);
        target.add(third);
        target.add(fourth);
    }
}
