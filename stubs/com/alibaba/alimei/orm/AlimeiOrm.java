// Stand-in for the alimei ORM's entry point: opens each configured SQLite database in the app's
// database folder, creates the tables of its row classes from their @Column fields (an _id key,
// INTEGER for numbers, TEXT otherwise) and runs each migration once, by its UUID. A database that is
// created here gets its tables in their current form, so its migrations are only recorded.
package com.alibaba.alimei.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.alimei.orm.migration.Migration;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AlimeiOrm {
    private static final Map<String, SQLiteDatabase> DATABASES = new ConcurrentHashMap<>();

    public static synchronized void initialize(Context context, List<Configuration> configurations) {
        for (Configuration configuration : configurations) {
            if (DATABASES.containsKey(configuration.databaseName)) {
                continue;
            }
            boolean created = !context.getDatabasePath(configuration.databaseName).exists();
            SQLiteDatabase db = context.openOrCreateDatabase(configuration.databaseName, Context.MODE_PRIVATE, null);
            int oldVersion = db.getVersion();
            db.execSQL("CREATE TABLE IF NOT EXISTS orm_migration (uuid TEXT PRIMARY KEY)");
            for (Class<? extends TableEntry> entryClass : configuration.tableEntries) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(entryClass.getAnnotation(Table.class).name())
                        .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : TableEntry.columns(entryClass)) {
                    Class<?> type = field.getType();
                    boolean number = type.isPrimitive() || Number.class.isAssignableFrom(type);
                    sql.append(", ").append(field.getAnnotation(Column.class).value()).append(number ? " INTEGER" : " TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
            for (Migration migration : configuration.migrations) {
                Cursor cursor = db.rawQuery("SELECT uuid FROM orm_migration WHERE uuid=?", new String[]{migration.getMigrationUUID()});
                boolean done = cursor.moveToFirst();
                cursor.close();
                if (done) {
                    continue;
                }
                if (!created) {
                    migration.up(new IDatabase(db), oldVersion, configuration.version);
                }
                ContentValues values = new ContentValues();
                values.put("uuid", migration.getMigrationUUID());
                db.insert("orm_migration", null, values);
            }
            db.setVersion(configuration.version);
            DATABASES.put(configuration.databaseName, db);
        }
    }

    /** The open database of that name, or null before initialize opened it. */
    public static SQLiteDatabase database(String name) {
        return DATABASES.get(name);
    }
}
