/*
 * Process-wide holder of the single, lazily created AppManager and the delegate it uses to reach
 * the Application. getApplication returns null until delegate is assigned.
 */
package com.alibaba.android.dingtalkbase;

import android.app.Application;

public final class AppManager {

    public BaseAppDelegate delegate;

    public static AppManager instance;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public final Application getApplication() {
        if(this.delegate == null) {
            return null;
        }
        return this.delegate.getApplication();
    }
}
