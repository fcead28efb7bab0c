package driven.management.meta;

import driven.management.schema.ProcessSchema;

/** Terms shared by scope queries. */
public class ScopeTerms
{
  /** The fields a scope query returns when it names none. */
  public static final String[] DEFAULT_RESULT_FIELDS = {ProcessSchema.Process.id, ProcessSchema.Process.type, ProcessSchema.Process.name,
    ProcessSchema.Process.status, ProcessSchema.Process.pendingTime, ProcessSchema.Process.startTime, ProcessSchema.Process.submitTime,
    ProcessSchema.Process.runTime, ProcessSchema.Process.finishedTime, ProcessSchema.Process.duration};
}
