// Stand-in for the mtl appmonitor SDK's DimensionValueSet: dimension values of one commit.
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

import app.pool.Poolable;

public class DimensionValueSet implements Poolable {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static DimensionValueSet create() {
        return new DimensionValueSet();
    }

    public DimensionValueSet setValue(String name, String value) {
        values.put(name, value);
        return this;
    }

    public Map<String, String> getMap() {
        return values;
    }

    // Pooled by the app's ObjectPool: emptied when recycled.
    @Override
    public void clean() {
        values.clear();
    }

    @Override
    public void fill(Object... args) {
    }
}
