// Stand-in for the encrypted SQLite SDK's database: no encrypted database is opened here.
package com.alibaba.sqlcrypto.sqlite;

public class SQLiteDatabase {
}
