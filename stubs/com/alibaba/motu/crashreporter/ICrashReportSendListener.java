// Stand-in for the crash reporter SDK's send listener.
package com.alibaba.motu.crashreporter;

public interface ICrashReportSendListener {
    String getName();

    void beforeSend(CrashReport crashReport);

    void afterSend(boolean success, CrashReport crashReport);
}
