/*
 * Names the fields every process level stores, with their stored types and, for some, how searches
 * parse them. Subclasses such as ChildSchema, AppSchema and StepSchema add level-specific names.
 * ScopeMeta reads through the shared Process instance when no level is given. Each duration
 * between two status times is named by joining two time field names with the Storable delimiter.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.Map;

/**
 * Stored field names common to every process level (app, cascade, flow, step, node, slice).
 * Times are epoch milliseconds; statusTime is when the current status was entered.
 */
public class ProcessSchema extends BaseSchema
{
  public static final ProcessSchema Process = new ProcessSchema();

  @Storable
  public String id, type, status;
  @Searchable
  @Storable
  public String name;
  @Searchable
  @Storable(listOf = String.class)
  public String tags;
  @Storable(storeType = Map.class)
  public String throwable;
  @Storable(listOf = String.class)
  public String trace;
  @Storable(mapOf = String.class)
  public String collectionSet;
  /**
   * Counters are stored as a map of maps of Long values and are searched as a nested numeric
   * field.
   */
  @Searchable(isNestedField = true, parseType = SearchType.Numeric)
  @Storable(storeType = Long.class, mapOfMapOf = Long.class)
  public String counters;
  @Storable(storeType = Long.class, mapOf = Long.class)
  public String countersCounts;

  /**
   * Searches parse these as date-times; the stored values are epoch milliseconds, so storeType is
   * Long.
   */
  @Searchable(parseType = SearchType.DateTime)
  @Storable(storeType = Long.class)
  public String pendingTime, startTime, submitTime, runTime, finishedTime, lastUpdateTime, statusTime;
  @Searchable(parseType = SearchType.Duration)
  @Storable(storeType = Long.class)
  public String duration, cpuTime;

  // the time spent from one status to a later one, stored as "begin:end"
  @Storable(storeType = Long.class, nameElements = {"pendingTime", "startTime"})
  public String pendingTimeStartTime;
  /**
   * With the default ":" delimiter this stored name is pendingTime:submitTime. The ten fields
   * cover every pair of the five times, in the order pending, start, submit, run, finished, with
   * the earlier one first.
   */
  @Storable(storeType = Long.class, nameElements = {"pendingTime", "submitTime"})
  public String pendingTimeSubmitTime;
  @Storable(storeType = Long.class, nameElements = {"pendingTime", "runTime"})
  public String pendingTimeRunTime;
  @Storable(storeType = Long.class, nameElements = {"pendingTime", "finishedTime"})
  public String pendingTimeFinishedTime;
  @Storable(storeType = Long.class, nameElements = {"startTime", "submitTime"})
  public String startTimeSubmitTime;
  @Storable(storeType = Long.class, nameElements = {"startTime", "runTime"})
  public String startTimeRunTime;
  @Storable(storeType = Long.class, nameElements = {"startTime", "finishedTime"})
  public String startTimeFinishedTime;
  @Storable(storeType = Long.class, nameElements = {"submitTime", "runTime"})
  public String submitTimeRunTime;
  @Storable(storeType = Long.class, nameElements = {"submitTime", "finishedTime"})
  public String submitTimeFinishedTime;
  @Storable(storeType = Long.class, nameElements = {"runTime", "finishedTime"})
  public String runTimeFinishedTime;

  /**
   * Searches parse these as byte sizes, so a query like >5kb compares against the Long byte count.
   */
  @Searchable(parseType = SearchType.Bytes)
  @Storable(storeType = Long.class)
  public String bytesRead, bytesWritten;
  @Searchable(parseType = SearchType.Numeric)
  @Storable(storeType = Long.class)
  public String tuplesRead, tuplesWritten, tuplesTrapped, tuplesSpilled, recordsRead, recordsWritten, taskRetryCount,
    countMappers, countReducers, countPartitions, countSplits, countSlices;
  /**
   * This is the only field here stored as Double, since parallelism may be fractional.
   */
  @Searchable(parseType = SearchType.Numeric)
  @Storable(storeType = Double.class)
  public String effectiveParallelism;

  protected ProcessSchema()
  {
  }
}
