/*
 * A JSON array that can be pooled. Cleaning it recycles each pooled element into ObjectPool and
 * then empties the array, so nested pooled containers are recycled in turn; fill does nothing.
 */
package app.pool;

import com.alibaba.fastjson.JSONArray;

import java.util.Iterator;

public final class PooledJsonArray extends JSONArray implements Poolable {
    private static final long serialVersionUID = -4243576223670082606L;

    @Override
    public final void fill(Object... args) {
    }

    @Override
    public final void clean() {
        Iterator it = iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof Poolable) {
                ObjectPool.INSTANCE.recycle((Poolable) next);
            }
        }
        clear();
    }
}
