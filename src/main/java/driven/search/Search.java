/*
 * Defines the searchable schema: ProcessLevels holds fixed process-level names as an ordered array
 * and an unmodifiable set, and the inner field classes preconfigure SearchableField instances for
 * id and status. getSearchableFields builds fresh instances of both on each call, and
 * getParsedFieldNames reduces them to distinct names.
 */
package driven.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Search {
  public static class ProcessLevels {
    public static final String APP = "app";
    public static final String CASCADE = "cascade";
    public static final String FLOW = "flow";
    public static final String STEP = "step";
    public static final String NODE = "node";
    public static final String SLICE = "slice";
    public static final String UOW = "uow";
    public static final String COMPOSITE = "composite";

    /**
     * getProcessLevels reports levels in this order, and the set below is built from this array,
     * so a level added here appears in both.
     */
    static final String[] PROCESS_LEVELS =
        new String[] {APP, CASCADE, FLOW, STEP, NODE, SLICE, UOW, COMPOSITE};

    static final Set<String> PROCESS_LEVEL_SET =
        Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(PROCESS_LEVELS)));

    public static String[] getProcessLevels() {
      return PROCESS_LEVELS;
    }

    public static Set<String> getProcessLevelSet() {
      return PROCESS_LEVEL_SET;
    }

    /**
     * Instance method that returns APP, the first entry of PROCESS_LEVELS.
     */
    public String geDefaultProcessLevel() {
      return Search.ProcessLevels.APP;
    }
  }

  public class PartialIDField extends SearchableField {
    public PartialIDField() {
      this.fieldName = "id";
      this.searchType = SearchType.IDPartial;
      this.searchCase = SearchCase.Sensitive_Up;
      // Partial id values are bounded to between 5 and 32 in length.
      this.maxLength = 32;
      this.minLength = 5;
    }
  }

  public class StatusField extends SearchableField {
    String PENDING = "pending";
    String SKIPPED = "skipped";
    String STARTED = "started";
    String SUBMITTED = "submitted";
    String RUNNING = "running";
    String SUCCESSFUL = "successful";
    String STOPPED = "stopped";
    String FAILED = "failed";
    String ACTIVE_ALIAS = "active";
    String FINISHED_ALIAS = "finished";

    /**
     * Lists the two alias names alongside the eight concrete statuses, so values holds ten
     * entries.
     */
    String[] STATUSES =
        new String[] {
          PENDING,
          SKIPPED,
          STARTED,
          SUBMITTED,
          RUNNING,
          SUCCESSFUL,
          STOPPED,
          FAILED,
          ACTIVE_ALIAS,
          FINISHED_ALIAS
        };

    String[] ACTIVE_STATUS =
        new String[] {
          PENDING,
          STARTED,
          SUBMITTED,
          RUNNING,
        };

    String[] FINISHED_STATUS =
        new String[] {
          SKIPPED,
          SUCCESSFUL,
          STOPPED,
          FAILED,
        };

    /**
     * Must stay below ACTIVE_STATUS and FINISHED_STATUS, because instance fields initialize in
     * textual order and moving this map above them would store null arrays. 'active' expands to
     * the four in-progress statuses and 'finished' to the other four.
     */
    Map<String, String[]> STATUS_ALIASES =
        new HashMap<String, String[]>() {
          {
            put(ACTIVE_ALIAS, ACTIVE_STATUS);
            put(FINISHED_ALIAS, FINISHED_STATUS);
          }
        };

    public StatusField() {
      this.fieldName = "status";
      this.searchType = SearchType.Term;
      this.searchCase = SearchCase.Sensitive_Up;
      this.values = STATUSES;
      this.aliases = STATUS_ALIASES;
    }
  }

  public boolean allowUnknownFields() {
    return true;
  }

  public ProcessLevels getProcessLevels() {
    return new ProcessLevels();
  }

  /**
   * A HashSet drops duplicate names, so two fields sharing a name yield one entry. With the
   * default fields the result is id and status, in no guaranteed order.
   */
  public String[] getParsedFieldNames() {
    Set<String> result = new HashSet<>();
    for (SearchableField field : getSearchableFields()) {
      result.add(field.fieldName);
    }
    return result.toArray(new String[result.size()]);
  }

  public SearchableField[] getSearchableFields() {
    return new SearchableField[] {new PartialIDField(), new StatusField()};
  }
}
