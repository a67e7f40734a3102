// Stand-in for the mtl appmonitor SDK's MeasureValue: one measured value.
package com.alibaba.mtl.appmonitor.model;

import app.pool.Poolable;

public class MeasureValue implements Poolable {
    private double value;

    public MeasureValue() {
    }

    private MeasureValue(double value) {
        this.value = value;
    }

    public static MeasureValue create(double value) {
        return new MeasureValue(value);
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    // Pooled by the app's ObjectPool: fill takes the value, clean resets it.
    @Override
    public void clean() {
        value = 0;
    }

    @Override
    public void fill(Object... args) {
        if (args.length > 0 && args[0] instanceof Number) {
            value = ((Number) args[0]).doubleValue();
        }
    }
}
