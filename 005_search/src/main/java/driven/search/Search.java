/*
 * Describes which fields a search may target and how each one's values are checked:
 * getSearchableFields builds a partial-ID field and a status field, and getSearchableFieldNames
 * reduces those to distinct names. The field types are inner, non-static classes, so each is
 * created through a Search instance, and each subclass sets its name, search type, case handling
 * and length or value limits in its constructor. ProcessLevels lists the named process levels with
 * "app" as the default, and allowUnknownFields always returns true.
 */
package driven.search;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Search {

    /**
     * Settings for one searchable field; any member may stay null, e.g. among the subclasses here
     * only StatusField sets values and aliases, and only the ID fields set length limits.
     */
    public class SearchableField {
        public String fieldName;
        public SearchType searchType;
        public SearchCase searchCase;
        public String values[];
        public Map<String, String[]> aliases;
        public Integer maxLength;
        public Integer minLength;

        public SearchableField() {
        }

        public SearchableField(String fieldName) {
            this.fieldName = fieldName;
        }

        public SearchableField(String fieldName, SearchType searchType) {
            this.fieldName = fieldName;
            this.searchType = searchType;
        }

        public SearchableField(String fieldName, SearchType searchType, SearchCase searchCase) {
            this.fieldName = fieldName;
            this.searchType = searchType;
            this.searchCase = searchCase;
        }

        /**
         * Compares values by content via Arrays.equals and requires the exact same class, so a
         * PartialIDField never equals a plain SearchableField with identical settings.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;
            SearchableField that = (SearchableField) object;
            return Objects.equals(fieldName, that.fieldName) &&
                searchType == that.searchType &&
                searchCase == that.searchCase &&
                Arrays.equals(values, that.values) &&
                Objects.equals(aliases, that.aliases) &&
                Objects.equals(maxLength, that.maxLength) &&
                Objects.equals(minLength, that.minLength);
        }

        @Override
        public int hashCode() {
            // Hashes values with Arrays.hashCode so arrays equal by content hash alike, matching
            // equals.
            return Objects
                .hash(fieldName, searchType, searchCase, Arrays.hashCode(values), aliases, maxLength, minLength);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SearchableField{");
            sb.append("fieldName='").append(fieldName).append('\'');
            sb.append(", searchType=").append(searchType);
            sb.append(", searchCase=").append(searchCase);
            sb.append(", values=").append(Arrays.toString(values));
            sb.append(", aliases=").append(aliases);
            sb.append(", maxLength=").append(maxLength);
            sb.append(", minLength=").append(minLength);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The processLevels we will support
     */
    public class ProcessLevels {
        String APP = "app";
        String CASCADE = "cascade";
        String FLOW = "flow";
        String STEP = "step";
        String NODE = "node";
        String SLICE = "slice";
        String UOW = "uow";
        String COMPOSITE = "composite";
        String[] PROCESS_LEVELS = {APP, CASCADE, FLOW, STEP, NODE, SLICE, UOW, COMPOSITE};

        /**
         * Returns the array this instance holds, not a copy, so a caller's changes show in later
         * calls on the same instance.
         */
        public String[] getProcessLevels() {
            return PROCESS_LEVELS;
        }

        /**
         * @return The default processLevel to search
         */
        public String geDefaultProcessLevel() {
            return APP;
        }
    }

    /**
     * Full IDs need exactly 32 characters, as min and max are both 32, and are normalised with
     * Sensitive_Up, which upper-cases.
     */
    public class FixedIDField extends SearchableField {
        public FixedIDField() {
            super();
            this.fieldName = "id";
            this.searchType = SearchType.ID;
            this.searchCase = SearchCase.Sensitive_Up;
            this.maxLength = 32;
            this.minLength = 32;
        }
    }

    /**
     * Partial IDs take 5 to 32 characters, e.g. 5 characters meets the minimum while 4 falls below
     * it.
     */
    public class PartialIDField extends SearchableField {
        public PartialIDField() {
            super();
            this.fieldName = "id";
            this.searchType = SearchType.IDPartial;
            this.searchCase = SearchCase.Sensitive_Up;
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
         * The two alias words are listed too, so "active" and "finished" are accepted alongside
         * the eight concrete statuses.
         */
        String[] STATUSES = {PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED,
            FAILED, ACTIVE_ALIAS, FINISHED_ALIAS};

        String[] ACTIVE_STATUS = {PENDING, STARTED, SUBMITTED, RUNNING};
        String[] FINISHED_STATUS = {SKIPPED, SUCCESSFUL, STOPPED, FAILED};
        /**
         * Built per StatusField by an instance initialiser; ACTIVE_STATUS and FINISHED_STATUS are
         * already set when it runs because field initialisers run in declaration order. "active"
         * expands to pending, started, submitted and running.
         */
        Map<String, String[]> STATUS_ALIASES = new HashMap<String, String[]>() {
            {
                put(ACTIVE_ALIAS, ACTIVE_STATUS);
                put(FINISHED_ALIAS, FINISHED_STATUS);
            }
        };

        public StatusField() {
            super();
            this.fieldName = "status";
            this.searchType = SearchType.Term;
            this.searchCase = SearchCase.Sensitive_Up;
            // Field initialisers run after super() and before this body, so STATUSES and
            // STATUS_ALIASES are already filled in here.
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
     * Collects names into a HashSet so duplicates collapse: the two default fields yield "id" and
     * "status", in no fixed order.
     */
    public String[] getSearchableFieldNames() {
        Set<String> result = new HashSet<>();
        for (SearchableField field : getSearchableFields()) {
            result.add(field.fieldName);
        }
        return result.toArray( new String[result.size()]);
    }

    /**
     * Builds a new array and new field objects on each call, so changes to one result do not reach
     * later calls.
     */
    public SearchableField[] getSearchableFields() {
        return new SearchableField[]{
            new PartialIDField(),
            new StatusField()
        };
    }

}
