// Stand-in for the mtl appmonitor SDK's Measure: a named measure with an accepted value range.
package com.alibaba.mtl.appmonitor.model;

public class Measure {
    private final String name;
    private Double min;
    private Double max;

    public Measure(String name) {
        this.name = name;
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public boolean valid(double value) {
        return (min == null || value >= min) && (max == null || value <= max);
    }
}
