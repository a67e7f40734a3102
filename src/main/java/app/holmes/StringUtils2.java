/*
 * Appends a string then a char to the builder, returning its whole accumulated text.
 */
package app.holmes;

public final class StringUtils2 {
    public static String appendChar(StringBuilder stringBuilder, String str, char c) {
        return stringBuilder.append(str).append(c).toString();
    }
}
