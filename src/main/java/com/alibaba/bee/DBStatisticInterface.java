/*
 * Receives database trace lines, custom events with string values, and alarms marked error or not.
 */
package com.alibaba.bee;

import java.util.Map;

public interface DBStatisticInterface {
    void trace(String module, String tag, String msg);

    void customEvent(String event, Map<String, String> values);

    void alarm(boolean error, Map<String, Object> values);
}
