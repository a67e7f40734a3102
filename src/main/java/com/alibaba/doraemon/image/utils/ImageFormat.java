/*
 * The image formats told apart by their first bytes.
 */
package com.alibaba.doraemon.image.utils;

public enum ImageFormat {
    UNKNOWN, JPEG, PNG, GIF, WEBP, BMP
}
