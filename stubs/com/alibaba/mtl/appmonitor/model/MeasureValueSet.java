// Stand-in for the mtl appmonitor SDK's MeasureValueSet: measure values of one commit.
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

import app.pool.Poolable;

public class MeasureValueSet implements Poolable {
    private final Map<String, MeasureValue> values = new LinkedHashMap<>();

    public static MeasureValueSet create() {
        return new MeasureValueSet();
    }

    public MeasureValueSet setValue(String name, double value) {
        return setValue(name, MeasureValue.create(value));
    }

    public MeasureValueSet setValue(String name, MeasureValue value) {
        values.put(name, value);
        return this;
    }

    public Map<String, MeasureValue> getMap() {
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
