/*
 * Keeps one TableInfo per entry class in a process-wide concurrent map, building it by reflection
 * the first time the class is asked for.
 */
package com.alibaba.bee.impl;

import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.bee.impl.table.TableInfo;

import java.util.concurrent.ConcurrentHashMap;

/** Builds each entry class's TableInfo once; a class without @DBTable has none. */
public class TableClassPool {
    private static final TableClassPool INSTANCE = new TableClassPool();
    private final ConcurrentHashMap<Class<?>, TableInfo<?>> mInfos = new ConcurrentHashMap<>();

    public static TableClassPool getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public TableInfo getAndSet(Class<? extends TableEntry> clazz) {
        TableInfo<?> info = mInfos.get(clazz);
        // Two threads can both miss here and each build an info; the later put wins, so callers
        // may briefly hold different but identically built instances.
        if (info == null) {
            DBTable table = clazz.getAnnotation(DBTable.class);
            // Unannotated classes are not stored, so every call for them reads the annotation
            // again.
            if (table == null) {
                return null;
            }
            info = new TableInfo(clazz, table.name());
            mInfos.put(clazz, info);
        }
        return info;
    }
}
