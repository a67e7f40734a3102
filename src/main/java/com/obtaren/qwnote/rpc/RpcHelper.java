/*
 * Every call returns a new id, so two calls never share a UUID part.
 */
package com.obtaren.qwnote.rpc;

import android.os.SystemClock;

import java.util.UUID;

/**
 * 生成rpcId
 */
public final class RpcHelper {
    public static String buildRequestId() {
        // 随机UUID + "_" + 开机以来的毫秒数
        return UUID.randomUUID().toString() + "_" + SystemClock.elapsedRealtime();
    }
}
