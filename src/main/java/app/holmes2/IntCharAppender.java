/*
 * Appends an int and a char to the builder and returns the whole content.
 */
package app.holmes2;

public final class IntCharAppender {
  public static String appendIntChar(
      final StringBuilder builder, final int value, final char chv
  ) {
    return builder.append(value).append(chv).toString();
  }
}
