/*
 * Reports binder connection times that reach a threshold to the Doraemon statistics artifact. The
 * static initializer registers the measure and dimension schema once. It then reads an on/off
 * switch and the threshold. commit drops samples while disabled, when no position is given, or
 * when below the threshold. It sends the rest with the position, the service name and the
 * main-thread flag as dimensions, and the time and local service count as measures.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import app.config2.ConfigGuard;

/**
 * 统计 binder 连接耗时，超过阈值时按调用位置、服务名和是否主线程上报
 */
public class BinderConnectTimeTrack
{

  private static final int DEFAULT_THRESHOLD = 20;

  /**
   * Set only in the static initializer, so switch changes made after class load are not seen by
   * this class.
   */
  private static boolean sEnable = false;

  private static int sThreshold = DEFAULT_THRESHOLD;

  private final static String MODULE = "serviceManager";

  private final static String MODULE_POINT = "connectTime";

  private static final String POSITION = "position";

  private static final String SERVICE_NAME = "serviceName";

  private static final String MAIN_THREAD = "mainThread";

  private static final String RT = "rt";

  private static final String LOCAL_SERVICE_SIZE = "localServiceSize";

  private static final String KEY = "binder_connect_time_threshold_android";

  private static final String SWITCH_KEY = "binder_connect_time_enable_android";

  static {
    // Registration runs before the config is read. If the statistics artifact is absent it does
    // nothing, and commit repeats the same null check.
    register();
    ConfigGuard.guardConfig();
    sEnable = DoraemonSwitch.isFeatureOpen("general", SWITCH_KEY, false);
    try {
      // A value that does not parse as an integer falls back to 20.
      sThreshold = Integer.parseInt(DoraemonSwitch.getAbKeyString("general", KEY, String.valueOf(DEFAULT_THRESHOLD)));
    } catch (NumberFormatException e) {
      sThreshold = DEFAULT_THRESHOLD;
    }
  }

  public static void commit(String position, String serviceName, final long rt, int localServiceSize)
  {
    // With threshold 20, an rt of 19 is dropped and an rt of 20 is reported.
    if (!sEnable || TextUtils.isEmpty(position) || rt < sThreshold)
      return;
    Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
    if (statistics == null) {
      return;
    }
    DimensionValueSet dimensionValues = DimensionValueSet.create();
    dimensionValues.setValue(POSITION,position);
    dimensionValues.setValue(SERVICE_NAME,serviceName);
    // Recorded as the string "true" or "false", because dimension values are strings.
    dimensionValues.setValue(MAIN_THREAD,String.valueOf(isMainThread()));

    MeasureValueSet measure = MeasureValueSet.create();
    measure.setValue(RT, rt);
    measure.setValue(LOCAL_SERVICE_SIZE,localServiceSize);
    statistics.commit(MODULE, MODULE_POINT, dimensionValues, measure);
  }

  public static boolean isMainThread()
  {
   // Compares the calling thread's id with the id of the thread that owns the main Looper.
   return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
  }

  private static void register()
  {
    Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
    if (statistics == null) {
      return;
    }

    try {
      MeasureSet measures = MeasureSet.create();
      measures.addMeasure(RT);
      measures.addMeasure(LOCAL_SERVICE_SIZE);

      DimensionSet dimensions = DimensionSet.create();
      dimensions.addDimension(MAIN_THREAD);
      dimensions.addDimension(SERVICE_NAME);
      dimensions.addDimension(POSITION);

      statistics.register(MODULE, MODULE_POINT, dimensions, measures);
    } catch (Throwable e) {

    }
  }
}
