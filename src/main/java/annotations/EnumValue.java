/*
 * An enum that is packed as the integer it returns.
 */
package annotations;

public interface EnumValue {
    int value();
}
