// Stand-in for the TLog logging SDK's level names (L: the default level).
package com.taobao.tao.log;

public enum LogLevel {
    L
}
