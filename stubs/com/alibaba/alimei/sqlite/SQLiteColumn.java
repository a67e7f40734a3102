// Stand-in for the alimei ORM's column description: a name and a type.
package com.alibaba.alimei.sqlite;

public final class SQLiteColumn {
    public final String name;
    public final SQLiteDataType type;

    public SQLiteColumn(String name, SQLiteDataType type) {
        this.name = name;
        this.type = type;
    }
}
