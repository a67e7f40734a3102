/*
 * Mutable holder for a status code, key, message and untyped parameter map.
 */
package app.report;

import java.util.HashMap;

public final class StatPayload {

  public int code;

  public String key;

  public String message;

  public HashMap params;

  public StatPayload() {
  }


}
