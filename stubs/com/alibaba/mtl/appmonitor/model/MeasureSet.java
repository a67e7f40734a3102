// Stand-in for the mtl appmonitor SDK's MeasureSet: the measures of a monitor point.
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeasureSet {
    private final Map<String, Measure> measures = new LinkedHashMap<>();

    public static MeasureSet create() {
        return new MeasureSet();
    }

    public MeasureSet addMeasure(String name) {
        return addMeasure(new Measure(name));
    }

    public MeasureSet addMeasure(Measure measure) {
        measures.put(measure.getName(), measure);
        return this;
    }

    public Map<String, Measure> getMeasures() {
        return measures;
    }

    // True when each value belongs to a measure of the set and lies in its range.
    public boolean valid(MeasureValueSet values) {
        if (values != null) {
            for (Map.Entry<String, MeasureValue> entry : values.getMap().entrySet()) {
                Measure measure = measures.get(entry.getKey());
                if (measure == null || !measure.valid(entry.getValue().getValue())) {
                    return false;
                }
            }
        }
        return true;
    }
}
