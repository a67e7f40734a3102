/*
 * Base for pooled statistics: fill sets type, page, monitor point and an optional arg from
 * positional arguments, updateTimeRange widens the begin–end window, and clean restores the empty
 * state before the instance is reused.
 */
package monitor.stat;

import com.alibaba.fastjson.JSONObject;

import app.pool.ObjectPool;
import app.pool.PooledJsonObject;
import app.pool.Poolable;

public abstract class BaseStat implements Poolable {
  public int type;
  /**
   * begin starts at Long.MAX_VALUE and end at 0, so the first update sets both.
   */
  public long begin = Long.valueOf(Long.MAX_VALUE);
  public long end = 0l;
  public String page;
  public String monitorPoint;
  public String arg;

  public BaseStat() {
  }

  public JSONObject toJson() {
    JSONObject jsonObject = ObjectPool.INSTANCE.obtain(PooledJsonObject.class);
    jsonObject.put("page", this.page);
    jsonObject.put("monitorPoint", this.monitorPoint);
    jsonObject.put("begin", this.begin);
    jsonObject.put("end", this.end);
    if (arg != null) {
      jsonObject.put("arg", this.arg);
    }
    return jsonObject;
  }

  public final void updateTimeRange(Long updateTime) {
    // A null time means the current time in seconds; e.g. updates of 100 then 50 give begin 50 and
    // end 100.
    if (updateTime == null) {
      updateTime = System.currentTimeMillis() / 1000l;
    }

    if (this.begin > updateTime.longValue()) {
      this.begin = updateTime.longValue();
    }
    if (this.end < updateTime.longValue()) {
      this.end = updateTime.longValue();
    }
  }

  @Override
  public void clean() {
    this.type = 0;
    this.page = null;
    this.monitorPoint = null;
    this.arg = null;
    this.begin = Long.MAX_VALUE;
    this.end = 0l;
  }

  @Override
  public void fill(Object... args) {
    this.type = (Integer) args[0];
    this.page = (String) args[1];
    this.monitorPoint = (String) args[2];
    // arg is set only when a fourth, non-null argument is given; otherwise it keeps its value,
    // which clean resets to null.
    if (args.length > 3 && args[3] != null) {
      this.arg = (String) args[3];
    }
  }
}
