/*
 * Wraps one StringBuilder and forwards each append to it, returning this so calls chain; toString
 * gives the text built so far.
 */
package com.alibaba.doraemon.performance;

public class DDStringBuilder {
    private final StringBuilder mBuilder;

    public DDStringBuilder() {
        mBuilder = new StringBuilder();
    }

    public DDStringBuilder(String start) {
        mBuilder = new StringBuilder(start);
    }

    public DDStringBuilder append(String s) {
        mBuilder.append(s);
        return this;
    }

    /**
     * A null object is appended as the text null, as StringBuilder does.
     */
    public DDStringBuilder append(Object o) {
        mBuilder.append(o);
        return this;
    }

    public DDStringBuilder append(char c) {
        mBuilder.append(c);
        return this;
    }

    public DDStringBuilder append(long l) {
        mBuilder.append(l);
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
