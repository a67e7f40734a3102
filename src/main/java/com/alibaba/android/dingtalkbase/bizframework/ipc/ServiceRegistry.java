/*
 * Which names DDServiceManager accepts for a binder service: any non-empty name.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.text.TextUtils;

final class ServiceRegistry {
    private ServiceRegistry() {
    }

    static boolean validService(String name) {
        return !TextUtils.isEmpty(name);
    }
}
