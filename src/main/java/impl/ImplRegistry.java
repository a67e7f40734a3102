/*
 * Maps lookup keys to fully qualified class names for loading by reflection.
 */
package impl;

import java.util.HashMap;

public final class ImplRegistry {
    public static final HashMap<String, String> registry = new HashMap<>();
}
