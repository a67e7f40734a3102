/*
 * Declares a Holmes submit listener type with no members of its own.
 */
package app.holmes;

public interface HolmesSubmitListener {
}
