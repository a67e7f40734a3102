// Stand-in for the analytics SDK's ORM row base: a row of app.db.DatabaseProvider, which reads the
// @TableName and @Column annotations of its subclasses.
package com.alibaba.analytics.core.db;

import app.db.BaseRecord;

public abstract class Entity extends BaseRecord {
}
