/*
 * String helpers. One tests for empty text, several concatenate any objects through a
 * StringBuilder, and one unboxes a Long with zero for null.
 */
package app.deviceinfo;

public final class StringUtils2 {

    /**
     * Null counts as empty, so both null and "" give true.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Each part is appended with StringBuilder.append, so a null part becomes the text "null"; for
     * example ("a", null, 3) gives "anull3".
     */
    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb;
    }

    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    public static String concatenate(Object... parts) {
        return newBuilder(parts).toString();
    }

    public static StringBuilder joinStrings(String str1, String str2, String str3) {
        return newBuilder(str1, str2, str3);
    }

    public static String appendChar(StringBuilder sb, String str, char c) {
        return sb.append(str).append(c).toString();
    }

    public static String appendAndBuild(StringBuilder sb, String str, char c) {
        return appendChar(sb, str, c);
    }

    /**
     * A null Long gives 0 instead of throwing on unboxing.
     */
    public static long unboxOrZero(Long value) {
        return value == null ? 0L : value;
    }
}
