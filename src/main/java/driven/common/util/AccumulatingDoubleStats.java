/*
 * Accumulates the count, min, max, mean and variance of doubles passed one at a time to
 * processEntry; the getters read these running totals and return null until the first entry
 * arrives.
 */
package driven.common.util;

public class AccumulatingDoubleStats {

  double min  = Double.MAX_VALUE;
  double max  = -Double.MAX_VALUE;
  long   cnt  = 0;
  double mean = 0;
  double m2   = 0;

  public void processEntry(double entry) {
    if (min > entry) min = entry;
    if (max < entry) max = entry;
    cnt++;
    // Welford update: for entries 2 then 4, mean goes 2 then 3 and m2 goes 0 then 2.
    double delta = entry - mean;
    mean += (delta / cnt);
    m2 += (delta * (entry - mean));
    // standard deviation: sqrt(m2 / (cnt - 1));
  }

  public long getCount() { return cnt; }
  public Double getMin() { return cnt > 0  ? Double.valueOf(min) : null; }
  public Double getMax() { return cnt > 0  ? Double.valueOf(max) : null; }
  public Double getStdDev() { return cnt > 0  ? Double.valueOf(cnt > 1 ? Math.sqrt(m2 / (cnt - 1)) : 0) : null; }
  public Double getAvg() { return cnt > 0  ? Double.valueOf(mean) : null; }

}
