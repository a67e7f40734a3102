/*
 * Receives the url of each page switch; it returns nothing.
 */
package com.alibaba.doraemon.navigator;

public interface PageSwitchListener {
    void onPageSwitch(String url);
}
