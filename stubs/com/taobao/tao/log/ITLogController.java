// Stand-in for the TLog logging SDK's controller: the level set for a module, or null when none is.
package com.taobao.tao.log;

public interface ITLogController {
    LogLevel getLogLevel(String module);
}
