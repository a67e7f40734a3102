/*
 * Joins three strings into a StringBuilder; ("close:", "AA", "") gives "close:AA".
 */
package app.bluetooth2;

public final class StringUtils2 {
    
    public static StringBuilder joinStrings(String str1, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str1);
        sb.append(str2);
        sb.append(str3);
        return sb;
    }
}
