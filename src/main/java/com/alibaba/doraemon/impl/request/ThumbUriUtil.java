/*
 * TODO
 */
package com.alibaba.doraemon.impl.request;

public class ThumbUriUtil {
}
