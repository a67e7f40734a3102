// Stand-in for the mPaaS framework's context holder: the application context Doraemon was given.
package com.alipay.mobile.quinox.utils;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;

public class ContextHolder {
    public static Context getContext() {
        return Doraemon.getContext();
    }
}
