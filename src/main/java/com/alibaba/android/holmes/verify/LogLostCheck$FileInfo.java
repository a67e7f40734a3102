/*
 * Holds one file's isLost flag, false by default, plus a transient date that serialization skips.
 */
package com.alibaba.android.holmes.verify;

import java.util.Date;

public class LogLostCheck$FileInfo {
    private transient Date date;
    public boolean isLost;

    public LogLostCheck$FileInfo() {
        isLost = false;
    }

    public LogLostCheck$FileInfo(boolean isLost, Date date) {
        this.isLost = isLost;
        this.date = date;
    }
}
