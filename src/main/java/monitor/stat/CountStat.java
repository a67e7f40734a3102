/*
 * Counts successes, failures and per-code errors for one statistic and serializes them to pooled
 * JSON. All methods are synchronized on the instance, so recording, clearing and serializing never
 * interleave.
 */
package monitor.stat;

import com.alibaba.doraemon.utils.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.pool.ObjectPool;
import app.pool.PooledJsonArray;
import app.pool.PooledJsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CountStat extends BaseStat {
  public int successCount = 0;
  public int failCount = 0;
  /**
   * Both maps are keyed by error code and created together in addError, so whenever errorCounts is
   * non-null errorMessages is too, which toJson relies on.
   */
  public HashMap errorMessages;
  public HashMap errorCounts;

  @Override
  public synchronized JSONObject toJson() {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("successCount", this.successCount);
    jsonObject.put("failCount", this.failCount);
    // Each error code becomes one object holding its count and, when one was kept, its message; no
    // errors array is written before the first addError.
    if (errorCounts != null) {
      JSONArray errorArray = ObjectPool.INSTANCE.obtain(PooledJsonArray.class);
      Set<Map.Entry> set = this.errorCounts.entrySet();
      for (Map.Entry entry : set) {
        JSONObject errorObject = ObjectPool.INSTANCE.obtain(PooledJsonObject.class);
        String errorCode = (String) entry.getKey();
        errorObject.put("errorCode", errorCode);
        errorObject.put("errorCount", entry.getValue());
        if (errorMessages.containsKey(errorCode)) {
          errorObject.put("errorMsg", errorMessages.get(errorCode));
        }
        errorArray.add(errorObject);
      }
      jsonObject.put("errors", errorArray);
    }
    return jsonObject;
  }

  @Override
  public synchronized void clean() {
    // The maps are emptied rather than dropped, so a pooled instance reuses them.
    super.clean();
    this.successCount = 0;
    this.failCount = 0;
    if (errorMessages != null) {
      this.errorMessages.clear();
    }
    if (this.errorCounts != null) {
      this.errorCounts.clear();
    }
  }

  public synchronized void addError(String errorCode, String errorMsg) {
    // A blank code is ignored entirely: nothing is counted and no map is created.
    if (StringUtils.isBlank(errorCode)) {
      return;
    }
    if (this.errorMessages == null) {
      this.errorMessages = new HashMap();
    }
    if (this.errorCounts == null) {
      this.errorCounts = new HashMap();
    }
    // A blank message leaves any earlier message for the code untouched; longer messages are cut
    // to 100 characters, e.g. a 250-character message keeps only its first 100.
    if (StringUtils.isNotBlank(errorMsg)) {
      int end = errorMsg.length() > 100 ? 100 : errorMsg.length();
      this.errorMessages.put(errorCode, errorMsg.substring(0, end));
    }
    // The first occurrence of a code stores 1 and each later one adds 1, so three calls with code
    // E leave E mapped to 3.
    if (!this.errorCounts.containsKey(errorCode)) {
      this.errorCounts.put(errorCode, 1);
    } else {
      int count = ((Integer) errorCounts.get(errorCode)).intValue() + 1;
      this.errorCounts.put(errorCode, count);
    }
  }

  public synchronized void recordFailure(Long time) {
    this.failCount++;
    this.updateTimeRange(time);
  }

  public synchronized void recordSuccess(Long time) {
    this.successCount++;
    this.updateTimeRange(time);
  }
}
