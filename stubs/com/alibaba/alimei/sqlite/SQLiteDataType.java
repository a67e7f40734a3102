// Stand-in for the alimei ORM's SQLite column types: each with its SQL type name.
package com.alibaba.alimei.sqlite;

public enum SQLiteDataType {
    Text("TEXT"),
    Integer("INTEGER");

    public final String sqlName;

    SQLiteDataType(String sqlName) {
        this.sqlName = sqlName;
    }
}
