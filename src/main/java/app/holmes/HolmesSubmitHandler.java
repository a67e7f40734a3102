/*
 * Declares a Holmes submit handler type with no members of its own.
 */
package app.holmes;

public interface HolmesSubmitHandler {
}
