/*
 * The channel a file travels over, as the request stack dispatches it (HTTP or LWP); getValue is
 * the text stored in a file-flow record.
 */
package com.alibaba.doraemon.impl.statistics.fileflowsecurity;

public enum ChannelType {
    HTTP("http"), LWP("lwp");

    private final String mValue;

    ChannelType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
