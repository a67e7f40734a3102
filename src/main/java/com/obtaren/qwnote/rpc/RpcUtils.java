/*
 * A code counts as local when its trimmed text starts with a minus sign, such as " -1"; null never
 * does.
 */
package com.obtaren.qwnote.rpc;

public final class RpcUtils {
    public static boolean isLocalErrorCode(String errorCode) {
        return  errorCode != null && errorCode.trim().startsWith("-");
    }
}
