/*
 * Builds, once at class load, the single configuration for the "dns" database. It registers the
 * DnsEntry table and a migration that adds a text dns_type column to the Dns table. It then keeps
 * the configuration in a static list that getDatabaseConfigs hands out.
 */
package com.android.dns.db;

import com.alibaba.alimei.orm.Configuration;
import com.alibaba.alimei.orm.IDatabase;
import com.alibaba.alimei.orm.migration.Migration;
import com.alibaba.alimei.orm.migration.MigrationExecutor;
import com.alibaba.alimei.sqlite.SQLiteColumn;
import com.alibaba.alimei.sqlite.SQLiteDataType;

import java.util.ArrayList;
import java.util.List;

import log2.Logger;

public class DnsConfiguration extends Configuration {
    private static final List<Configuration> sConfigurations = new ArrayList<>();

    public static final String DB_NAME = "dns";

    private static final String TAG = "DnsConfiguration";

    private static final int DB_VERSION = 1;

    static {
        DnsConfiguration configuration = new DnsConfiguration();
        configuration.addTableEntry(DnsEntry.class);
        configuration.addMigration(new Migration() {
            @Override
            public String getMigrationUUID() {
                return "2021-08-18 add dns type";
            }

            @Override
            public void up(IDatabase db, int oldVersion, int newVersion) {
                try {
                    SQLiteColumn column = new SQLiteColumn("dns_type", SQLiteDataType.Text);
                    MigrationExecutor.addColumn(db, column, "Dns");
                } catch (Throwable throwable) {
                    Logger.info(TAG, "dns_type add dns type column migration exception=", throwable);
                }
            }
        });
        // This is the only configuration ever added, so the list holds exactly one entry.
        sConfigurations.add(configuration);

    }

    public DnsConfiguration() {
        super(DB_NAME, DB_VERSION);
    }

    /**
     * Returns the shared static list itself, so a caller that modifies it changes what later
     * callers receive.
     */
    public static List<Configuration> getDatabaseConfigs() {
        return sConfigurations;
    }
}
