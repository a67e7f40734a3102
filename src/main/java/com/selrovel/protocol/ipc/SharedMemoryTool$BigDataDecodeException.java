/*
 * Unchecked exception that keeps the cause when decoding big data fails, with a fixed message.
 */
package com.selrovel.protocol.ipc;

/**
 * 大数据解码失败.
 */
public class SharedMemoryTool$BigDataDecodeException extends RuntimeException {
    public SharedMemoryTool$BigDataDecodeException(Throwable cause) {
        super("Big data decode error", cause);
    }
}
