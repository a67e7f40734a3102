/*
 * Parses JSON through fastjson; a parse error yields null.
 */
package com.alibaba.android.dingtalkbase.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public final class FastJsonProxy {
    /**
     * Any exception from fastjson, including JSON that does not fit the target type, gives null,
     * so a null result can mean failure or input that parses to null.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T parseObject(String json, TypeReference<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
