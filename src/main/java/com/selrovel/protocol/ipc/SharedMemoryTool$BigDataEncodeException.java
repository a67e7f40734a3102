/*
 * Unchecked exception that keeps the cause when encoding big data fails, with a fixed message.
 */
package com.selrovel.protocol.ipc;

/**
 * 大数据编码失败.
 */
public class SharedMemoryTool$BigDataEncodeException extends RuntimeException{

    public SharedMemoryTool$BigDataEncodeException(Throwable cause) {
        super("Big data encode error", cause);
    }
}
