/*
 * Mutable holder for one on/off flag, off by default.
 */
package dns;

public final class SwitchFlag {

  public boolean enabled = false;
}
