/*
 * Builds SQLite statement text (create, drop and clear table, add column, insert, replace, update,
 * create and drop index) from the table metadata that getTableInfo obtains from the
 * TableClassPool, and parses raw SQL to classify it or pull out its table name. The builders share
 * appendColumnArg to render one column definition and appendEscapedString to quote table names.
 * Index statements take two passes: addIndexInfo groups every column's index declarations by index
 * name, then addCreateIndexStatements sorts each group by sequence and emits one CREATE INDEX per
 * name. Wherever a table name argument is null or empty, the metadata's table name is used
 * instead.
 */
package com.alibaba.bee;

import android.text.TextUtils;

import com.alibaba.bee.impl.TableClassPool;
import com.alibaba.bee.impl.table.ColumnType;
import com.alibaba.bee.impl.table.DataType;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.bee.impl.table.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于处理数据库创建表和升级表等操作
 */
public class DatabaseUtils {

    /**
     * Statement types returned by getStatementType
     */
    public static final int STATEMENT_OTHER = 99;

    public static final int STATEMENT_SELECT = 1;

    public static final int STATEMENT_INSERT = 2;

    public static final int STATEMENT_UPDATE = 3;

    public static final int STATEMENT_REPLACE = 4;

    /**
     * This is a common statement type that indicates the statement is an SQL delete.
     */
    public static final int STATEMENT_DELETE = 5;



    /**
     * No OR CONFLICT clause is added to the statement.
     */
    public static final int CONFLICT_NONE = 0;

    /**
     * When a constraint violation occurs, the current transaction is rolled back
     * and the command aborts with a return code SQLITE_CONSTRAINT.
     */
    public static final int CONFLICT_ROLLBACK = 1;

    /**
     * When a constraint violation occurs, no ROLLBACK is executed
     * so changes from prior commands within the same transaction
     * are preserved. This is the default behavior.
     */
    public static final int CONFLICT_ABORT = 2;

    /**
     * When a constraint violation occurs, the command aborts with a return
     * code SQLITE_CONSTRAINT. But any changes to the database that
     * the command made prior to encountering the constraint violation
     * are preserved and are not backed out.
     */
    public static final int CONFLICT_FAIL = 3;

    /**
     * When a constraint violation occurs,the one row that contains
     * the constraint violation is not inserted or changed.
     * But the command continues executing normally.
     */
    public static final int CONFLICT_IGNORE = 4;

    /**
     * When a UNIQUE constraint violation occurs, the pre-existing rows that are the cause of
     * constraint violation are removed prior to inserting or updating the current row.
     * Thus the insert or update always occurs. The command continues executing normally.
     */
    public static final int CONFLICT_REPLACE = 5;



    /**
     * Used for building insert statements
     */
    private static final String[] CONFLICT_VALUES = new String[]
            {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

    /**
     * 去除单引号前后两个单引号
     */
    private static String trimQuotes(String text) {
        // Strips one pair of quotes only when the text starts and ends with one and is longer than
        // one character, so "'user'" gives "user" while "'" or "user'" is returned unchanged;
        // inner or doubled quotes are left as they are.
        int len = text.length();
        if (len > 1 && text.charAt(0) == '\'' && text.charAt(len - 1) == '\'') {
            text = text.substring(1, len - 1);
        }
        return text;
    }

    /**
     * Builds an SQL string for adding a new column
     *
     * @param tableName The table to add a new column
     * @param type      The column to be added
     * @return The string ALTER TABLE tableName ADD columnName columnType
     */
    public static String getAddColumnStatement(String tableName,
                                               ColumnType type) {
        // A null column yields null rather than a statement, so callers must check before
        // executing.
        if (type == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder(128);
        ret.append("ALTER TABLE ");
        appendEscapedString(ret, tableName);
        ret.append(" ADD ");
        // An id column would be rendered with its full primary key clause here, as in CREATE
        // TABLE.
        appendColumnArg(type, ret);
        return ret.toString();
    }

    /**
     * Builds an SQL string to delete the contents of a table
     *
     * @param tableName The table to be cleared
     * @return The string DELETE FROM tableName
     */
    public static String getClearTableStatement(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        appendEscapedString(sb, tableName);
        return sb.toString();
    }

    /**
     * 根据表类获取字段列表
     */
    public static String[] getColumnNames(Class<? extends TableEntry> clazz) {
        // Throws IllegalArgumentException through getTableInfo if the class has no table metadata.
        return getTableInfo(clazz).getColumnNames();
    }

    /**
     * Get a list of create index statements.<br>
     * A unique index will contain a "UNIQUE" keyword in the statement.
     *
     * @param clazz        Class
     * @param newTableName 新表名，为null或空字符串时，默认使用注解中的表名
     */
    public static List<String> getCreateIndexStatements(Class<? extends TableEntry> clazz, String newTableName) {
        List<String> statements = new ArrayList<String>();

        TableInfo<?> table = getTableInfo(clazz);
        Map<String, List<IndexInfo>> indexes = new HashMap<String, List<IndexInfo>>();
        Map<String, List<IndexInfo>> uniqueIndexes = new HashMap<String, List<IndexInfo>>();

        ColumnType column[] = table.getColumnTypes();
        for (ColumnType item : column) {
            // The caller's newTableName is passed before any defaulting: when it is null the index
            // keys stay as declared, otherwise addIndexInfo prefixes them, e.g. "orders" and
            // "idx_a" become "orders_idx_a".
            addIndexInfo(newTableName, item, indexes, false);
            addIndexInfo(newTableName, item, uniqueIndexes, true);
        }

        // Defaulting happens only after the index names are built, so the metadata table name is
        // used for the ON target but never as an index name prefix.
        if (TextUtils.isEmpty(newTableName)) {
            newTableName = table.getTableName();
        }
        // Plain indexes are listed before unique ones; the two maps are separate, so a name used
        // in both produces two statements.
        addCreateIndexStatements(newTableName, statements, indexes, false);
        addCreateIndexStatements(newTableName, statements, uniqueIndexes, true);
        return statements;
    }

    /**
     * Get a standard CREATE TABLE SQL statement.
     *
     * @param clazz     Class
     * @param tableName 表名，为null或空字符串时，默认使用注解中的表名
     */
    public static String getCreateTableStatement(Class<? extends TableEntry> clazz, String tableName) {
        TableInfo<?> info = getTableInfo(clazz);
        if (TextUtils.isEmpty(tableName)) {
            tableName = info.getTableName();
        }
        StringBuilder ret = new StringBuilder(256);
        ret.append("CREATE TABLE IF NOT EXISTS ");
        appendEscapedString(ret, tableName);
        ret.append('(');

        // The first flag puts commas only between columns, e.g. columns id and name give "(id
        // INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name " followed by name's data type and
        // constraints; a class with no columns yields "()".
        boolean first = true;
        ColumnType[] columns = info.getColumnTypes();

        for (ColumnType item : columns) {
            if (first) {
                first = false;
            } else {
                ret.append(",");
            }

            appendColumnArg(item, ret);
        }

        return ret.append(')').toString();
    }

    /**
     * 拼出删除索引的SQL语句
     */
    public static String getDropIndexStatement(String indexName) {
        // Unlike table names, the index name is concatenated as is, without quoting or escaping.
        return "DROP INDEX " + indexName;
    }

    /**
     * Builds an SQL string to delete a table if exists
     *
     * @param tableName The table to delete
     * @return The string DROP TABLE IF EXISTS tableName
     */
    public static String getDropTableStatement(String tableName) {
        StringBuilder sb = new StringBuilder(32);
        sb.append("DROP TABLE IF EXISTS ");
        appendEscapedString(sb, tableName);
        return sb.toString();
    }

    /**
     * Get an INSERT SQL statement based off the table's columns.
     *
     * @param clazz     Class
     * @param tableName 表名，为null或空字符串时，默认使用注解中的表名
     */
    public static String getInsertStatement(Class<? extends TableEntry> clazz, String tableName) {
        // CONFLICT_NONE maps to an empty clause, and the id column is left out because the public
        // overload always passes hasId as false.
        return getInsertWithOnConflict(clazz, tableName, CONFLICT_NONE);
    }

    /**
     * Get an INSERT SQL statement based off the table's columns
     *
     * @param conflictValue: for the OR CONFLICT clause, use one of [CONFLICT_ROLLBACK, CONFLICT_ABORT,
     *                       CONFLICT_FAIL, CONFLICT_IGNORE, CONFLICT_REPLACE]
     *                       If it's CONFLICT_NONE, then no OR CONFLICT clause will be added.
     * @param hasId          是否显式插入id
     */
    private static String getInsertWithOnConflict(TableInfo<?> info, String tableName,
                                                  int conflictValue, boolean hasId) {
        if (TextUtils.isEmpty(tableName)) {
            tableName = info.getTableName();
        }
        StringBuilder ret = new StringBuilder(128);
        ret.append("INSERT");
        // conflictValue is used directly as an index into CONFLICT_VALUES, so it must be one of
        // the CONFLICT_* values 0 to 5; anything else throws ArrayIndexOutOfBoundsException.
        // Because the clauses end with a space and " INTO " starts with one, CONFLICT_REPLACE
        // gives "INSERT OR REPLACE  INTO ".
        ret.append(CONFLICT_VALUES[conflictValue]);
        ret.append(" INTO ");
        appendEscapedString(ret, tableName);

        // 插入所有的列，id列只在hasId为true时插入
        ret.append('(');

        // Placeholders are collected in step with the column list, so the number of "?" always
        // equals the number of listed columns and binding follows getColumnTypes order.
        StringBuilder values = new StringBuilder(32);

        boolean first = true;
        ColumnType[] columns = info.getColumnTypes();
        for (ColumnType item : columns) {
            // The id column is skipped unless hasId is set. For columns id, name, age with hasId
            // false the result is "INSERT INTO 'user'(name,age) VALUES (?,?)".
            if (item.id && !hasId) {
                continue;
            }

            if (first) {
                first = false;
                values.append("?");
            } else {
                ret.append(",");
                values.append(",?");
            }

            // Column names are appended unquoted, unlike the table name.
            ret.append(item.name);
        }

        ret.append(") VALUES (").append(values).append(')');
        return ret.toString();
    }

    public static String getInsertWithOnConflict(Class<? extends TableEntry> clazz, String tableName,
                                                 int conflictValue) {
        return getInsertWithOnConflict(getTableInfo(clazz), tableName, conflictValue, false);
    }

    /**
     * Get an REPLACE SQL statement based off the table's columns
     *
     * @param clazz     Class
     * @param tableName 表名，为null或空字符串时，默认使用注解中的表名
     */
    public static String getReplaceStatement(Class<? extends TableEntry> clazz, String tableName) {
        return getInsertWithOnConflict(clazz, tableName, CONFLICT_REPLACE);
    }

    /**
     * 根据id替换的SQL
     */
    public static String getReplaceStatementWithId(Class<? extends TableEntry> clazz, String tableName) {
        // Includes the id column, so the values bound must include the id at its position in
        // getColumnTypes.
        return getInsertWithOnConflict(getTableInfo(clazz), tableName, CONFLICT_REPLACE, true);
    }

    /**
     * Returns one of the STATEMENT_* constants to identify the type of this
     * sql statement.
     *
     * @return one of the following constants: STATEMENT_SELECT, STATEMENT_INSERT,
     * STATEMENT_UPDATE, STATEMENT_REPLACE, STATEMENT_DELETE, STATEMENT_OTHER
     */
    public static int getStatementType(String sql) {
        if (sql == null) {
            return STATEMENT_OTHER;
        }
        // Leading whitespace is trimmed and the first three characters are compared
        // case-insensitively, e.g. "  select * from t" gives STATEMENT_SELECT; anything shorter
        // than three characters, or starting with another keyword such as WITH, gives
        // STATEMENT_OTHER.
        sql = sql.trim();
        if (sql.length() < 3) {
            return STATEMENT_OTHER;
        }
        String prefixSql = sql.substring(0, 3).toUpperCase();
        if (prefixSql.equals("SEL")) {
            return STATEMENT_SELECT;
        } else if (prefixSql.equals("INS")) {
            return STATEMENT_INSERT;
        } else if (prefixSql.equals("UPD")) {
            return STATEMENT_UPDATE;
        } else if (prefixSql.equals("REP")) {
            return STATEMENT_REPLACE;
        } else if (prefixSql.equals("DEL")) {
            return STATEMENT_DELETE;
        }
        return STATEMENT_OTHER;
    }

    /**
     * Get the TableInfo of a table class
     */
    public static TableInfo<?> getTableInfo(Class<? extends TableEntry> clazz) {
        // A null result from the pool means the class is not a usable table class and is turned
        // into an exception, so this method never returns null.
        TableInfo info = TableClassPool.getInstance().getAndSet(clazz);
        if (info == null) {
            throw new IllegalArgumentException("Class " + clazz.getSimpleName() + " is not a valid TableEntry");
        }
        return info;
    }

    /**
     * 从sql语句截取出表名
     */
    public static String getTableName(String sql) {
        if (sql == null) {
            return null;
        }
        String tableName = null;
        sql = sql.trim();
        int sqlLength = sql.length();
        // Any statement shorter than twelve characters after trimming yields null.
        if (sqlLength < 12)
            return null;
        String sqlType = sql.substring(0, 3);
        sqlType = sqlType.toUpperCase();
        if (sqlType.equals("INS") || sqlType.equals("REP")) {
            // The first "(" at or after index 14 ends the name. The name starts six characters
            // after " INTO " in the prefix, which itself starts at 6, hence intoPos + 12: "INSERT
            // INTO user(a)" has prefix " INTO user", intoPos 0, name 12..16 "user"; "REPLACE INTO
            // t(a)" has prefix "E INTO t", intoPos 1, name from 13.
            int pos = sql.indexOf("(", 14);
            if (pos == -1) {
                return null;
            }
            String prefix = sql.substring(6, pos);
            int intoPos = prefix.toUpperCase().indexOf(" INTO ");
            if (intoPos == -1) {
                return null;
            }
            tableName = sql.substring(intoPos + 12, pos);
        } else if (sqlType.equals("SEL") || sqlType.equals("DEL")) {
            String upperSql = sql.toUpperCase();
            // Searches the upper-cased text so FROM matches in any case, but the name is cut from
            // the original sql so its case is kept.
            int pos = upperSql.indexOf(" FROM ", 6);
            if (pos == -1) {
                return null;
            }
            String rest = upperSql.substring(pos + 6);
            rest = rest.trim();
            // 表名前被去掉的空白长度
            int lengthTrim = sqlLength - pos - 6 - rest.length();
            int nameLength = rest.indexOf(" ");
            if (nameLength == -1) {
                nameLength = rest.length();
            }

            tableName = sql.substring(pos + 6, pos + 6 + nameLength + lengthTrim).trim();
            // 去掉末尾的分号
            return trimQuotes(tableName.endsWith(";") ? tableName.substring(0, tableName.length() - 1) : tableName);
        } else if (sqlType.equals("DRO")) {
            // could be drop table or drop trigger
            String sqlPart2 = sql.substring(5).toUpperCase();
            // Checks from index 5, so only "DROP TABLE" with exactly one space is accepted; DROP
            // TRIGGER, DROP INDEX and similar give null.
            if (!sqlPart2.startsWith("TABLE")) {
                return null;
            }
            // The last space-separated word is taken as the name, so "DROP TABLE IF EXISTS
            // 'user';" gives "user".
            int spacePos = sql.lastIndexOf(" ");
            if (spacePos == -1) {
                return null;
            }
            tableName = sql.substring(spacePos + 1);
            // 去掉末尾的分号
            return trimQuotes(tableName.endsWith(";") ? tableName.substring(0, tableName.length() - 1) : tableName);
        } else if (sqlType.equals("UPD")) {
            String sqlPart2 = sql.toUpperCase();
            int pos = sqlPart2.indexOf(" SET ", 8);
            if (pos == -1) {
                return null;
            }
            // The text between UPDATE and SET is trimmed and its last word taken, so "UPDATE OR
            // IGNORE user SET a=1" gives prefix "OR IGNORE user" and name "user"; with no space
            // the whole prefix is the name, and the leading space kept by substring is removed by
            // the trim below.
            String prefix = sql.substring(7, pos).trim();
            int posSpace = prefix.lastIndexOf(" ");
            if (posSpace == -1) {
                posSpace = 0; // no space in string
            }
            tableName = prefix.substring(posSpace);
        } else {
            return null;
        }

        return trimQuotes(tableName.trim());
    }

    /**
     * Get an UPDATE SQL statement based off the table's columns
     */
    private static String getUpdateStatement(TableInfo<? extends TableEntry> info, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            tableName = info.getTableName();
        }
        StringBuilder ret = new StringBuilder(128);
        ret.append("UPDATE ");
        appendEscapedString(ret, tableName);
        ret.append(" SET ");

        boolean first = true;

        ColumnType[] columns = info.getColumnTypes();
        for (ColumnType item : columns) {
            // The id column is never assigned. For columns id, name, age the result is "UPDATE
            // 'user' SET name=?,age=?"; no WHERE clause is added, so any row filter has to be
            // appended by the caller.
            if (item.id) {
                continue;
            }

            if (first) {
                first = false;
            } else {
                ret.append(",");
            }

            ret.append(item.name);
            ret.append("=?");
        }

        return ret.toString();
    }

    public static String getUpdateStatement(Class<? extends TableEntry> clazz, String tableName) {
        return getUpdateStatement(getTableInfo(clazz), tableName);
    }

    /**
     * 处理index语句
     */
    private static void addCreateIndexStatements(String tableName, List<String> statements,
                                                 Map<String, List<IndexInfo>> indexes, boolean unique) {

        // One builder is reused for every index and emptied by setLength(0) at the end of each
        // pass; without that reset each statement would contain all the earlier ones.
        StringBuilder statement = new StringBuilder(128);
        Comparator<IndexInfo> comparator = new Comparator<IndexInfo>() {
            @Override
            public int compare(IndexInfo lhs, IndexInfo rhs) {
                // Orders columns by ascending seq; Collections.sort is stable, so columns sharing
                // a seq keep the order in which they were collected.
                return (lhs.seq - rhs.seq);
            }
        };
        // HashMap iteration order is unspecified, so the order of statements across different
        // index names is not fixed.
        for (Map.Entry<String, List<IndexInfo>> entry : indexes.entrySet()) {
            statement.append("CREATE ");
            if (unique) {
                statement.append("UNIQUE ");
            }
            statement.append("INDEX IF NOT EXISTS ");
            statement.append(entry.getKey());
            statement.append(" ON ");
            appendEscapedString(statement, tableName);
            statement.append('(');
            List<IndexInfo> indexInfo = entry.getValue();
            Collections.sort(indexInfo, comparator);

            boolean first = true;
            for (IndexInfo item : indexInfo) {
                if (first) {
                    first = false;
                } else {
                    statement.append(",");
                }
                statement.append(item.columnName);
            }
            statement.append(')');
            statements.add(statement.toString());
            statement.setLength(0);
        }
    }

    private static void addIndexInfo(String table, ColumnType column,
                                     Map<String, List<IndexInfo>> indexes, boolean unique) {

        String[] indexNames;
        if (unique) {
            // Each entry is either "name" or "name:seq"; columns that share a name are grouped
            // into one composite index.
            indexNames = column.uniqueIndexName;
        } else {
            indexNames = column.indexName;
        }
        if (indexNames == null) {
            return;
        }

        for (String nameAndSeq : indexNames) {
            if (TextUtils.isEmpty(nameAndSeq)) {
                continue;
            }
            int indexColon = nameAndSeq.indexOf(":");
            // A leading colon means an empty name, so the entry is ignored; an entry without a
            // colon gets seq 0.
            if (indexColon == 0) { // Do not allow 0 length name
                continue;
            }
            int seq = 0;
            if (indexColon != -1) { // Contains sequence
                // Only the first colon splits; the seq text is not trimmed, so "idx:2" gives seq 2
                // while "idx: 2" or "idx:x" give 0 through toInt.
                seq = toInt(nameAndSeq.substring(indexColon + 1));
                nameAndSeq = nameAndSeq.substring(0, indexColon);
            }

            nameAndSeq = nameAndSeq.trim();

            if (table != null) {
                // With table "user", "idx_ab:2" is stored under key "user_idx_ab" with seq 2.
                nameAndSeq = StringJoinUtils.joinWithSeparator(table, "_", nameAndSeq);
            }

            List<IndexInfo> columns = indexes.get(nameAndSeq);
            if (columns == null) {
                columns = new ArrayList<IndexInfo>();
                indexes.put(nameAndSeq, columns);
            }
            columns.add(new IndexInfo(column.name, seq));
        }
    }

    /**
     * 解析字符串，返回整数
     *
     * @param str 字符串
     */
    public static int toInt(String str) {
        // Null, empty and unparsable text all give 0, so they cannot be told apart from a literal
        // "0".
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void appendEscapedString(StringBuilder sb, String text) {
        // The Android helper wraps the text in single quotes and doubles any quote inside it, e.g.
        // o'k becomes 'o''k'.
        android.database.DatabaseUtils.appendEscapedSQLString(sb, text);
    }

    private static void appendColumnArg(ColumnType type, StringBuilder ret) {
        DataType dataType = type.fieldConverter.getDataType();
        ret.append(type.name);
        // An id column always gets this fixed clause, whatever its converter's data type, default
        // value or nullable flag.
        if (type.id) {
            ret.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
            return;
        }
        ret.append(" ").append(dataType.getValue());

        String defaultValue = type.defaultValue;
        if (defaultValue != null) {
            ret.append(" DEFAULT ");
            // Only TEXT defaults are quoted and escaped; every other type's default is inserted
            // verbatim.
            if (dataType == DataType.TEXT) {
                appendEscapedString(ret, defaultValue.toString());
            } else {
                ret.append(defaultValue);
            }
        }
        // A nullable column ends after its type and default; otherwise NOT NULL is added last,
        // e.g. "name", then the TEXT value, then " DEFAULT 'a' NOT NULL".
        if (type.nullable) {
            return;
        }
        ret.append(" NOT NULL");
    }

    public static String defaultIfBlank(String str, String defaultStr) {
        // Only null and the empty string count as blank; whitespace-only text is returned
        // unchanged.
        return (str == null || str.length() == 0) ? defaultStr : str;
    }

    /**
     * Index描述
     */
    public static class IndexInfo {

        /**
         * Holds one column of an index and its sequence, which addCreateIndexStatements sorts on
         * to order the columns of a composite index.
         */
        String columnName;

        int seq;

        public IndexInfo(String columnName, int seq) {
            this.columnName = columnName;
            this.seq = seq;
        }
    }
}
