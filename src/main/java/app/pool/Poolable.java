/*
 * Contract for pooled objects: clean runs on recycle, and fill runs with arguments on obtain.
 */
package app.pool;

public interface Poolable {
    void clean();

    void fill(Object... args);
}
