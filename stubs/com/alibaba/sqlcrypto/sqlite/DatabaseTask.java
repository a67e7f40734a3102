// Stand-in for the encrypted SQLite SDK's write task: no encrypted database runs it here.
package com.alibaba.sqlcrypto.sqlite;

public interface DatabaseTask {
}
