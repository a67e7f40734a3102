// Stand-in for the crash reporter SDK's report: one caught crash.
package com.alibaba.motu.crashreporter;

public class CrashReport {
    public final Thread thread;
    public final Throwable throwable;
    public final String userNick;

    public CrashReport(Thread thread, Throwable throwable, String userNick) {
        this.thread = thread;
        this.throwable = throwable;
        this.userNick = userNick;
    }
}
