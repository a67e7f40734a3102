/*
 * Finds a RegisterEntity by module and monitor point, first in a small in-memory list and then in
 * the database. A database hit is added to the list, so later lookups stay in memory. Misses are
 * not remembered, so each lookup of an unknown pair queries again.
 */
package app.stat;

import com.alibaba.analytics.core.Variables;

import java.util.ArrayList;
import java.util.List;

import monitor.core.BuilderConnection;

public final class RegisterCache {
    public final ArrayList entities = new ArrayList(3);
    public static RegisterCache instance = null;

    public static RegisterCache getInstance() {
        if (instance == null) {
            instance = new RegisterCache();
        }
        return instance;
    }

    /**
     * Returns null when either argument is null; the scan returns the first entity whose module
     * and monitorPoint both match.
     */
    public final RegisterEntity findEntity(String module, String monitorPoint) {
        RegisterEntity entity = null;
        if (module == null || monitorPoint == null || this.entities == null) {
            return entity;
        }
        synchronized (this.entities) {
            int size = this.entities.size();
            for (int i = 0; i < size; i++) {
                RegisterEntity cached = (RegisterEntity) this.entities.get(i);
                if (cached != null && cached.module.equals(module) && cached.monitorPoint.equals(monitorPoint)) {
                    return cached;
                }
            }
        }
        // getClass() throws NullPointerException here if connection is null, before any query
        // runs.
        BuilderConnection.connection.getClass();
        // quotes are doubled so the values stay inside the quoted literals
        String where = "module=\"" + module.replace("\"", "\"\"") + "\" and monitor_point=\"" + monitorPoint.replace("\"", "\"\"") + "\"";
        // The limit of 1 means only the first matching row is used.
        List entityList = Variables.getInstance().getDbMgr().find(RegisterEntity.class, where, null, 1);
        if (entityList != null && entityList.size() > 0) {
            entity = (RegisterEntity) entityList.get(0);
        }
        if (entity != null) {
            synchronized (this.entities) {
                this.entities.add(entity);
            }
        }
        return entity;
    }
}
