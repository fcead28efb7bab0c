package driven.management.graph;

import driven.management.meta.MetaBase;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A tap as a flow lists it among its sources, sinks or traps. */
public class TapMeta extends MetaBase
{
  public TapMeta(Map<String, Object> objMap)
  {
    super(TapSchema.Tap, objMap);
  }

  /**
   * Keyed by tap id; null lists and entries are skipped, a later tap wins over an earlier one
   * with the same id.
   */
  public static Map<String, TapMeta> fromMapList(List<Map<String, Object>> taps)
  {
    Map<String, TapMeta> result = new HashMap<>();
    if (taps == null)
      return result;
    for (Map<String, Object> tap : taps)
    {
      if (tap != null)
        result.put((String) tap.get(ProcessSchema.Process.id), new TapMeta(tap));
    }
    return result;
  }
}
