/*
 * Global, mutable slot holding one ResponseListener for any code that reads it.
 */
package callback;

public final class ListenerHolder {
  public static ResponseListener listener;
}
