/*
 * Long counterpart of the double accumulator: min and max stay exact longs, while mean and m2 are
 * kept as doubles and updated per entry, with null from getters until the first entry.
 */
package driven.common.util;

public class AccumulatingLongStats {

  long   min  = Long.MAX_VALUE;
  long   max  = Long.MIN_VALUE;
  long   cnt  = 0;
  double mean = 0;
  double m2   = 0;

  public void processEntry(long entry) {
    if (min > entry) min = entry;
    if (max < entry) max = entry;
    cnt++;
    double delta = entry - mean;
    mean = mean + (delta / cnt);
    m2 = m2 + (delta * (entry - mean));
    // standard deviation: sqrt(m2 / (cnt - 1));
  }

  public long getCount() { return cnt; }
  public Long getMin() { return cnt > 0  ? Long.valueOf(min) : null; }
  public Long getMax() { return cnt > 0  ? Long.valueOf(max) : null; }
  /**
   * Sample standard deviation, dividing by cnt - 1; a single entry yields 0 rather than a division
   * by zero.
   */
  public Double getStdDev() { return cnt > 0  ? Double.valueOf(cnt > 1 ? Math.sqrt(m2 / (cnt - 1)) : 0) : null; }
  public Double getAvg() { return cnt > 0  ? Double.valueOf(mean) : null; }

}
