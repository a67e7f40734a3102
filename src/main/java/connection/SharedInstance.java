/*
 * Lazily creates one shared instance on the first getInstance call; the class-level lock keeps
 * concurrent first calls from creating two.
 */
package connection;

public final class SharedInstance {
    public static SharedInstance instance;

    public static synchronized SharedInstance getInstance() {
        if (null == instance) {
            instance = new SharedInstance();
        }
        return instance;
    }

    public final synchronized void reset() {
    }
}
