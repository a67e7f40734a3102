/*
 * Holds one measure statistic whose metric definition is looked up by page and monitor point when
 * it is filled. fill prepares pooled dimension and measure value sets, and clean returns them and
 * every stored measure value to the object pool.
 */
package monitor.stat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValue;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import app.pool.ObjectPool;
import app.stat.RegisterCache;
import app.stat.RegisterEntity;

import java.util.HashMap;
import java.util.Iterator;

public final class MeasureStat extends BaseStat {
  /**
   * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
   */
  public static final Long defaultCacheTime = 5 * 60 * 1000l;
  public RegisterEntity metricDef;
  public HashMap measures;
  public MeasureValueSet measureValues;
  public DimensionValueSet dimensionValues;

  @Override
  public void clean() {
    super.clean();
    this.metricDef = null;
    // cacheTime is reset to null, not to defaultCacheTime.
    this.cacheTime = null;
    // Every measure value is handed back to the pool before the map is cleared, so no entry may be
    // used after clean.
    Iterator iterator = this.measures.values().iterator();
    while (iterator.hasNext()) {
      MeasureValue measureValue = (MeasureValue) iterator.next();
      ObjectPool.INSTANCE.recycle(measureValue);
    }
    this.measures.clear();
    if (this.measureValues != null) {
      ObjectPool.INSTANCE.recycle(this.measureValues);
      this.measureValues = null;
    }
    if (this.dimensionValues != null) {
      ObjectPool.INSTANCE.recycle(this.dimensionValues);
      this.dimensionValues = null;
    }
  }

  @Override
  public void fill(Object... args) {
    super.fill(args);
    if (this.measures == null) {
      this.measures = new HashMap();
    }
    RegisterEntity registerEntity =
      RegisterCache.getInstance().findEntity(this.page, this.monitorPoint);
    this.metricDef = registerEntity;
    // The dimension set is parsed from the JSON dimensions string once and stored on the cached
    // entity, so later fills for the same page and monitor point reuse it.
    if (registerEntity.dimensionSet == null && !TextUtils
      .isEmpty(registerEntity.dimensions)) {
      registerEntity.dimensionSet = JSON
        .parseObject(registerEntity.dimensions, DimensionSet.class);
    }

    if (registerEntity.dimensionSet != null) {
      // Only metrics with dimensions get a pooled DimensionValueSet, which receives the set's
      // constant values; otherwise dimensionValues stays null.
      this.dimensionValues =
        ObjectPool.INSTANCE.obtain(DimensionValueSet.class);
      RegisterEntity measureInfo = this.metricDef;
      if (measureInfo.dimensionSet == null
        && !TextUtils.isEmpty(measureInfo.dimensions)) {
        measureInfo.dimensionSet = JSON
          .parseObject(measureInfo.dimensions, DimensionSet.class);
      }
      measureInfo.dimensionSet.setConstantValue(this.dimensionValues);
    }
    this.measureValues = ObjectPool.INSTANCE.obtain(MeasureValueSet.class);
  }

  public Long cacheTime;
}
