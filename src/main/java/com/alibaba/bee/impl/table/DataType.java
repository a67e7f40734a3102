/*
 * The four SQLite storage classes a column can take, each with its SQL name.
 */
package com.alibaba.bee.impl.table;

public enum DataType {
    INTEGER("INTEGER"),
    REAL("REAL"),
    TEXT("TEXT"),
    BLOB("BLOB");

    private final String mValue;

    DataType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
