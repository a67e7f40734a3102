/*
 * Keeps one BaseStat counter per registered entity. It hands out the existing counter for a
 * repeated module, monitor point and extra, and otherwise takes a new one from the object pool.
 * clean returns every counter to the ObjectPool and empties the map.
 */
package app.stat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.pool.ObjectPool;
import app.pool.Poolable;
import monitor.stat.BaseStat;

public final class CounterPool implements Poolable {
    public Map<RegisterEntity, BaseStat> counters = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void fill(Object... args) {
        if (this.counters == null) {
            this.counters = Collections.synchronizedMap(new HashMap());
        }
    }

    @Override
    public void clean() {
        synchronized (this.counters) {
            for (BaseStat baseStat : this.counters.values()) {
                ObjectPool.INSTANCE.recycle(baseStat);
            }
            this.counters.clear();
        }
    }

    /**
     * When num is 65503, the entity comes from RegisterCache and is never recycled, because the
     * cache still holds it. Otherwise a pooled entity filled with (module, monitorPoint, extra) is
     * the lookup key. A null entity, as on a cache miss, returns null. Example: two calls with
     * equal module, monitorPoint and extra each obtain an entity. The first becomes the key of a
     * new counter; the second finds that counter and is recycled.
     */
    public BaseStat acquire(Integer num, String module, String monitorPoint, String extra, Class<? extends BaseStat> cls) {
        boolean recycleEntity = false;
        boolean fromPool;
        RegisterEntity registerEntity;
        if (num.intValue() == 65503) {
            registerEntity = RegisterCache.getInstance().findEntity(module, monitorPoint);
            fromPool = false;
        } else {
            registerEntity = ObjectPool.INSTANCE.obtain(RegisterEntity.class, module, monitorPoint, extra);
            fromPool = true;
        }
        if (registerEntity == null) {
            return null;
        }
        BaseStat baseStat;
        if (this.counters.containsKey(registerEntity)) {
            baseStat = this.counters.get(registerEntity);
            // a pooled lookup key is not kept once an existing counter is found
            recycleEntity = fromPool;
        } else {
            synchronized (CounterPool.class) {
                if (this.counters.containsKey(registerEntity)) {
                    baseStat = this.counters.get(registerEntity);
                    recycleEntity = fromPool;
                } else {
                    // The counter is filled with the same arguments, and the entity stays in the map
                    // as its key, so it is not recycled on this path.
                    baseStat = (BaseStat) ObjectPool.INSTANCE.obtain(cls, num, module, monitorPoint, extra);
                    this.counters.put(registerEntity, baseStat);
                }
            }
        }
        if (recycleEntity) {
            ObjectPool.INSTANCE.recycle(registerEntity);
        }
        return baseStat;
    }
}
