/*
 * Asks whether the user is logged in, and starts login from a context.
 */
package com.alibaba.doraemon.navigator;

import android.content.Context;

public interface Authenticator {
    boolean isLogin();

    void login(Context context);
}
