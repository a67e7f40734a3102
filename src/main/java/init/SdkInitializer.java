/*
 * An empty class: it declares no fields, methods or state.
 */
package init;

public class SdkInitializer {
}
