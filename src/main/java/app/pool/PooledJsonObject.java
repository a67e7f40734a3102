/*
 * A pooled JSON object whose clean recycles each pooled value, so nested pooled containers go back
 * too, and then empties the map; fill does nothing.
 */
package app.pool;

import com.alibaba.fastjson.JSONObject;

public final class PooledJsonObject extends JSONObject implements Poolable {
    private static final long serialVersionUID = 1465414806753619992L;

    @Override
    public final void fill(Object... args) {
    }

    @Override
    public final void clean() {
        for (Object next : values()) {
            if (next instanceof Poolable) {
                ObjectPool.INSTANCE.recycle((Poolable) next);
            }
        }
        clear();
    }
}
