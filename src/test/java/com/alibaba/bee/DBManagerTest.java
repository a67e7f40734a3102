/*
 * Writes Item rows through a REPLACE statement that DatabaseUtils builds from the annotated class,
 * on the "t.db" database that DBManager manages after init with the test application. The test
 * issues no CREATE itself. The unique index on key makes a second REPLACE with the same key
 * overwrite the earlier row, so three writes leave two rows.
 */
package com.alibaba.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    @DBTable(name = "tb_item")
    public static class Item extends BaseTableEntry {
        /**
         * The unique index on key is what lets REPLACE, per SQLite, delete the conflicting row and
         * insert the new one.
         */
        @DBColumn(name = "key", sort = 1, nullable = false, uniqueIndexName = "idx_key:1")
        public String key;

        @DBColumn(name = "size", sort = 2)
        public long size;
    }

    /**
     * Compiles a fresh REPLACE for each write, binds the item's field values to it, runs it and
     * closes it.
     */
    private static void replace(String key, long size) {
        SQLiteStatement statement = DBManager.getInstance().compileStatement("t.db", Item.class,
                DatabaseUtils.getReplaceStatement(Item.class, "tb_item"));
        Item item = new Item();
        item.key = key;
        item.size = size;
        item.bindArgs(statement);
        statement.execute();
        statement.close();
    }

    @Test
    public void replaceCreatesTableAndKeepsOneRowPerUniqueKey() {
        DBManager.getInstance().init(RuntimeEnvironment.getApplication());
        replace("a", 1);
        replace("a", 2);
        replace("b", 3);
        // Ordered by key, so "a" comes first, holding size 2 from the later of its two writes.
        try (Cursor cursor = DBManager.getInstance().query("t.db", Item.class, "tb_item",
                DatabaseUtils.getColumnNames(Item.class), null, null, "key", null)) {
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("a", cursor.getString(cursor.getColumnIndexOrThrow("key")));
            assertEquals(2, cursor.getLong(cursor.getColumnIndexOrThrow("size")));
        }
    }
}
