// Stand-in for the alimei ORM's database configuration: name, version, row classes and migrations.
package com.alibaba.alimei.orm;

import com.alibaba.alimei.orm.migration.Migration;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    public final String databaseName;
    public final int version;
    public final List<Class<? extends TableEntry>> tableEntries = new ArrayList<>();
    public final List<Migration> migrations = new ArrayList<>();

    public Configuration(String databaseName, int version) {
        this.databaseName = databaseName;
        this.version = version;
    }

    public void addTableEntry(Class<? extends TableEntry> entryClass) {
        tableEntries.add(entryClass);
    }

    public void addMigration(Migration migration) {
        migrations.add(migration);
    }
}
