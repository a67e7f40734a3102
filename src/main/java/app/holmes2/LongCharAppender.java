/*
 * Appends a long and a char to the builder and returns the whole content.
 */
package app.holmes2;

public final class LongCharAppender {
  public static String appendLongChar(
      final StringBuilder builder, final long value, final char chv
  ) {
    return builder.append(value).append(chv).toString();
  }
}
