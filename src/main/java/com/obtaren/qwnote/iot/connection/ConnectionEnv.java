/*
 * Keeps the application Context and the module's IotModuleDependency in static fields shared by
 * the whole process; set must run first, since context() and dep() return null until it does.
 */
package com.obtaren.qwnote.iot.connection;

import android.content.Context;

public final class ConnectionEnv {
    public static Context appContext;
    public static IotModuleDependency dependency;

    public static void set(Context context, IotModuleDependency dep) {
        appContext = context;
        dependency = dep;
    }

    public static Context context() {
        return appContext;
    }

    public static IotModuleDependency dep() {
        return dependency;
    }
}
