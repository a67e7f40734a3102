/*
 * The analytics record database: one SQLite file whose tables follow the record classes. A table
 * is named by the class's @ClassTag (or the analytics @TableName), its columns are the fields
 * marked @FieldTag (or @Column), and every table has the _id key of BaseRecord. getDatabase creates
 * a table the first time its class is used; callers lock the provider around a database they open
 * and hand it back through helper.closeDatabase.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.analytics.core.db.annotation.Column;
import com.alibaba.analytics.core.db.annotation.TableName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.annotation.ClassTag;
import app.annotation.FieldTag;
import app.file.FileUtils2;

public final class DatabaseProvider {
    public final Helper helper;
    /**
     * Names of tables this provider has already created, so CREATE TABLE runs at most once per
     * table per provider.
     */
    private final HashSet<String> createdTables = new HashSet<>();

    public DatabaseProvider(Context context, String name) {
        helper = new Helper(context, name);
    }

    /**
     * Version 1, with empty onCreate and onUpgrade: tables are made on demand by getDatabase, not
     * here.
     */
    public static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Tolerates null, so callers may pass a database that failed to open.
         */
        public void closeDatabase(SQLiteDatabase db) {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The table name is taken from ClassTag first, then TableName, and falls back to the class's
     * simple name.
     */
    public String getTableName(Class cls) {
        ClassTag tag = (ClassTag) cls.getAnnotation(ClassTag.class);
        if (tag != null) {
            return tag.value();
        }
        TableName name = (TableName) cls.getAnnotation(TableName.class);
        return name != null ? name.value() : cls.getSimpleName();
    }

    /**
     * FieldTag wins over Column; null means the field is not a column. BaseRecord._id has neither,
     * so it is handled apart.
     */
    private static String columnOf(Field field) {
        FieldTag tag = field.getAnnotation(FieldTag.class);
        if (tag != null) {
            return tag.value();
        }
        Column column = field.getAnnotation(Column.class);
        return column != null ? column.value() : null;
    }

    private static List<Field> columnFields(Class cls) {
        List<Field> fields = new ArrayList<>();
        // Walks the class and then its superclasses up to Object, so inherited annotated fields
        // become columns too; setAccessible lets private fields be read and set.
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (columnOf(field) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Opens the database with the class's table in it; null when it can't be opened.
     */
    public synchronized SQLiteDatabase getDatabase(Class cls, String tableName) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (!createdTables.contains(tableName)) {
                // For example, a class with @FieldTag("name") String and @FieldTag("count") int,
                // named t, gives "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY
                // AUTOINCREMENT, name TEXT, count INTEGER)".
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                        .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columnFields(cls)) {
                    Class type = field.getType();
                    // String maps to TEXT and double to REAL; every other field type, including
                    // boolean, int and long, becomes INTEGER.
                    sql.append(", ").append(columnOf(field)).append(type == String.class ? " TEXT"
                            : type == double.class ? " REAL" : " INTEGER");
                }
                db.execSQL(sql.append(")").toString());
                // The name is recorded only after execSQL succeeds, so a failed create is retried
                // on the next call. Any failure makes getDatabase return null.
                createdTables.add(tableName);
            }
            return db;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Writes each record as a row; a record that already has an _id replaces its row.
     */
    public synchronized void insert(List list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The first item's class picks the table and fields for the whole list. An item of another
        // class throws in field.get, which ends the loop, but rows already written stay.
        Class cls = list.get(0).getClass();
        SQLiteDatabase db = getDatabase(cls, getTableName(cls));
        if (db == null) {
            return;
        }
        try {
            for (Object item : list) {
                BaseRecord record = (BaseRecord) item;
                ContentValues values = new ContentValues();
                // With _id at 0 the column is left out and SQLite assigns the next key. With a
                // positive _id, CONFLICT_REPLACE overwrites the row that has that key.
                if (record._id > 0) {
                    values.put("_id", record._id);
                }
                for (Field field : columnFields(cls)) {
                    Object value = field.get(record);
                    // Booleans are stored as "1" or "0" and other values as text. SQLite's column
                    // affinity turns numeric text in INTEGER or REAL columns back into numbers.
                    values.put(columnOf(field), value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                            : value == null ? null : String.valueOf(value));
                }
                long id = db.insertWithOnConflict(getTableName(cls), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure, and then the record keeps its old
                // _id. Otherwise the new key is written back, so a later insert of the same object
                // replaces its row.
                if (id > 0) {
                    record._id = id;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The database is closed after every batch; errors in the loop are swallowed here.
            helper.closeDatabase(db);
        }
    }

    /**
     * Reads the rows that match where, in order (both may be null), at most limit of them when
     * limit is positive.
     */
    public synchronized List find(Class cls, String where, String orderBy, int limit) {
        List result = new ArrayList();
        SQLiteDatabase db = getDatabase(cls, getTableName(cls));
        if (db == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(getTableName(cls), null, where, null, null, null, orderBy,
                    limit > 0 ? String.valueOf(limit) : null);
            List<Field> fields = columnFields(cls);
            while (cursor.moveToNext()) {
                // Each row needs the class's no-argument constructor. If that fails, the read
                // stops and the rows built so far are returned.
                BaseRecord record = (BaseRecord) cls.newInstance();
                record._id = cursor.getLong(cursor.getColumnIndex("_id"));
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(columnOf(field));
                    Class type = field.getType();
                    // A missing column or a NULL value leaves the field at its default. Field
                    // types other than the five below are never set on read.
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    } else if (type == String.class) {
                        field.set(record, cursor.getString(index));
                    } else if (type == boolean.class) {
                        // Any non-zero value reads as true, matching the "1"/"0" that insert
                        // writes.
                        field.setBoolean(record, cursor.getInt(index) != 0);
                    } else if (type == int.class) {
                        field.setInt(record, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(record, cursor.getLong(index));
                    } else if (type == double.class) {
                        field.setDouble(record, cursor.getDouble(index));
                    }
                }
                result.add(record);
            }
        } catch (Throwable ignored) {
        } finally {
            // The cursor is closed before its database, and both closes run even after an error.
            FileUtils2.closeQuietly(cursor);
            helper.closeDatabase(db);
        }
        return result;
    }
}
