/*
 * Receives a context and an intent; nothing is returned to the caller.
 */
package com.alibaba.doraemon.navigator;

import android.content.Context;
import android.content.Intent;

public interface NavigatorHook {
    void hook(Context context, Intent intent);
}
