// Stand-in for the mtl appmonitor SDK's DimensionSet: the names of a monitor point's dimensions
// (none with a constant value: no caller declares one).
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class DimensionSet {
    private final Set<String> dimensions = new LinkedHashSet<>();

    public static DimensionSet create() {
        return new DimensionSet();
    }

    public DimensionSet addDimension(String name) {
        dimensions.add(name);
        return this;
    }

    public Set<String> getDimensions() {
        return dimensions;
    }

    // True when every dimension has a value in the set.
    public boolean valid(DimensionValueSet values) {
        return values == null ? dimensions.isEmpty() : values.getMap().keySet().containsAll(dimensions);
    }

    // Puts the constant dimension values into the set; this stand-in declares none.
    public void setConstantValue(DimensionValueSet values) {
    }
}
