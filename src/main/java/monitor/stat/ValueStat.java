/*
 * Accumulates a running sum and count of values over a time range, and reports the sum under
 * "value", not an average.
 */
package monitor.stat;

import com.alibaba.fastjson.JSONObject;

public final class ValueStat extends BaseStat {

  public int count;
  public double total;

  @Override
  public synchronized JSONObject toJson() {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("count", count);
    jsonObject.put("value", total);
    return jsonObject;
  }

  public synchronized void addValue(double value, Long updateTime) {
    this.total += value;
    this.count++;
    this.updateTimeRange(updateTime);
  }

  @Override
  public synchronized void fill(Object... args) {
    // The sum and count are zeroed after the base fields are set, so a reused instance starts
    // fresh.
    super.fill(args);
    this.total = 0;
    this.count = 0;
  }
}
