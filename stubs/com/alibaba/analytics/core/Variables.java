// Stand-in for the analytics SDK's shared state: getDbMgr hands on to the app's analytics record
// database (app.db.DatabaseProvider, opened by AnalyticsContext.attach).
package com.alibaba.analytics.core;

import app.analytics.AnalyticsContext;
import app.db.DatabaseProvider;

public final class Variables {
    private static final Variables instance = new Variables();

    public static Variables getInstance() {
        return instance;
    }

    public DatabaseProvider getDbMgr() {
        return AnalyticsContext.instance.dbMgr;
    }
}
