// Stand-in for the alimei ORM's migration: runs once per database, identified by its UUID.
package com.alibaba.alimei.orm.migration;

import com.alibaba.alimei.orm.IDatabase;

public interface Migration {
    String getMigrationUUID();

    void up(IDatabase db, int oldVersion, int newVersion);
}
