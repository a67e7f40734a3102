/*
 * Tells image content that is served under an application/ MIME type.
 */
package com.alibaba.doraemon.utils;

public class ApplicationMimeUtils {
    /** True for the application/ types that carry images, e.g. application/octet-stream is not. */
    public static boolean isImage(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase();
        int parameters = type.indexOf(';');
        if (parameters >= 0) {
            type = type.substring(0, parameters).trim();
        }
        return type.equals("application/x-png") || type.equals("application/x-jpg")
                || type.equals("application/x-bmp") || type.equals("application/x-webp");
    }
}
