/*
 * A single operation that returns an object to its starting state.
 */
package reset;

public interface Resettable {
    void reset();
}
