/*
 * Decides whether a user-track event is held back (true) before it is sent; the base lets every
 * event through.
 */
package com.alibaba.doraemon.statistics;

import java.util.Map;

public class UtEventInterceptListener {
    public boolean onCtrlClicked(String pageName, String arg1, Map<String, String> args) {
        return false;
    }

    public boolean onCtrlClickedWithBtn(String pageName, String arg1, Map<String, String> args) {
        return false;
    }

    public boolean onExposureManual(String pageName, String arg1, String tspm, String spm, Map<String, String> args) {
        return false;
    }

    public boolean onItemClicked(String pageName, String arg1, Map<String, String> args) {
        return false;
    }
}
