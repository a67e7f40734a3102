/*
 * Base of helpers that keep no per-instance state to reset.
 */
package reset;

public abstract class ResetBase {
}
