package driven.common.es.index;

import driven.management.meta.ProcessType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Manages the index naming scheme for DRIVEN indexes.
 * <p/>
 * An index has the following format:
 * <pre>
 *   {baseName}_{version}[_TIMESTAMP]
*</pre>
 * <p/>
 * where TIMESTAMP is based on the index's granularity.
 * <p/>
 *
 * This class is largely responsible for mapping between various timestamp
 * schemes used in order to identify an index generically.
 *
 */
@SuppressWarnings("PMD.FieldDeclarationsShouldBeAtStartOfClass")
public final class TimeBasedIndex {
    /**
     * Sentinel timestamp meaning "no time bucket"; getIndexName() passes it to get the unsuffixed
     * name.
     */
    public final int UNKNOWN_TIME_STAMP = -1;

    /**
     * A list of the high-level index designations.
     * These reflect one-to-one to the current mesos framework
     * names used in DRIVEN, apart from the backward compatibility
     * case of DRIVEN_GENERAL
     */
    public enum IndexType {

        // this type of indexes are used for all processing if the corresponding processor
        // in mesos is NOT of type slice
        DRIVEN_GENERAL,
        DRIVEN_SLICE, // NOT a super global index, but not sharded!
        DRIVEN_ENTITY; // this is a completely global and static index!

        public static IndexType indexType(final ProcessType processType){
            if (processType == null){
                throw new IllegalArgumentException("processType may not be null");
            }
            // Every non-slice process type, including any added later, maps to DRIVEN_GENERAL.
            return ProcessType.slice.equals(processType) ? DRIVEN_SLICE : DRIVEN_GENERAL;
        }
    }

    public enum IndexNameFormat {
        DAILY("yyyy_MM_dd", Days.days(1)),
        MONTHLY("yyyy_MM", Months.months(1)),
        /**
         * FAT has no pattern and no period; it must be checked before either is used, since
         * getPeriod() returns null for it.
         */
        FAT("", null),
        // don't change naming of dark indices!
        ___HOURLY("yyyy_MM_dd_HH", Hours.hours(1)),
        ___MINUTELY("yyyy_MM_dd_HH:mm", Minutes.minutes(1));

        private final String formatString;
        private final ReadablePeriod period;

        IndexNameFormat(final String formatString, final ReadablePeriod period) {
            this.formatString = formatString;
            this.period = period;
        }

        public String getFormatString() {
            return formatString;
        }
        public ReadablePeriod getPeriod() {return period;}
    }

    private final IndexType indexType;
    private final String baseName;
    private final String alias;
    private final String version;
    private final int numberOfShards;
    private final int numberOfReplicas;
    private final IndexNameFormat indexNameFormat;


    TimeBasedIndex(IndexType indexType, final String baseName, final String alias, final String version, final int shards, final int replicas, final IndexNameFormat nameForamt) {
        this.indexType = indexType;
        this.baseName = baseName;
        this.alias = alias;
        this.version = version;
        this.numberOfShards = shards;
        this.numberOfReplicas = replicas;
        this.indexNameFormat = nameForamt;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getAlias() {
        return alias;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public IndexNameFormat getIndexNameFormat() {
        return indexNameFormat;
    }

    public String getVersion() {
        return   version;
    }

    /**
     * @return The name of the template that this index's mapping settings live under
     */
    public String getTemplateName() {
        // For example baseName "cascading" and version "4" give "cascading_4_template".
        return String.format("%s_%s_template", baseName, version);
    }

    public String getTemplate() {
        // The trailing wildcard matches the unsuffixed name and every time-suffixed one of this
        // version.
        return String.format("%s_%s*", baseName, version);
    }

    public String getIndexName(final long timestamp) {
        final StringBuilder builder = new StringBuilder(baseName)
                .append("_")
                .append(version);

        // FAT indexes and the UNKNOWN_TIME_STAMP sentinel both yield the bare
        // "{baseName}_{version}" name, so a real timestamp of -1 ms can never get a suffix.
        if (indexNameFormat != IndexNameFormat.FAT && timestamp != UNKNOWN_TIME_STAMP) {
            builder.append("_");
            // The timestamp is rendered in UTC with a US locale so the same instant maps to the
            // same index name on every host.
            final DateTime dateTime = new DateTime(timestamp, DateTimeZone.UTC);
            final DateTimeFormatter dateTimeFormatter =
                    DateTimeFormat.forPattern(indexNameFormat.getFormatString()).withLocale(Locale.US);
            builder.append(dateTime.toString(dateTimeFormatter));
        }
        return builder.toString();
    }

    /**
     * @param instant For indexes that create new indices or search across multiple ones,
     *                this is the timeframe that we consider, as well as the relative first index itself.
     * @return The generated index name that accords to the given instant.
     */
    public String getIndexName(final Instant instant) {
        if (instant == null){
            throw new IllegalArgumentException("instant may not be null");
        }
        // Edge Cases should've been handled before
        return getIndexName(instant.getMillis());
    }

    public String getIndexName() {
            return getIndexName(UNKNOWN_TIME_STAMP);
    }

    /**
     * @param interval intervalToScan
     * @return This is the inverse of the {@link #getIndexName(org.joda.time.Instant)} functionality.
     * Given an interval of time, this should return the SET of indexes whose data should be analyzed.
     * The result is effectively a list of all the indices that fall between startTime and endTime.
     */
    public Collection<String> getIndexesForInterval(final Interval interval) {
        // A FAT index has no period to step by, so any interval maps to the single unsuffixed
        // index.
        if (indexNameFormat == IndexNameFormat.FAT) {
            return Collections.singletonList(getIndexName());
        }
        // A set, because several steps can land in the same index.
        final Set<String> indexNames = new HashSet<String>();

        // The start's index is always included, even for an empty interval where the loop adds
        // nothing.
        indexNames.add(getIndexName(interval.getStartMillis()));

        // iterate over intervals
        DateTime currentDateTime = interval.getStart().toDateTime(DateTimeZone.UTC);
        // Walks forward one period at a time; every step strictly before the end adds a name, and
        // the end itself is exclusive.
        while (currentDateTime.isBefore(interval.getEndMillis())) {
            // Stepping from the start keeps its time of day, e.g. DAILY from 10:00 on the 1st to
            // 09:00 on the 3rd visits the 1st and 2nd; the 3rd is added after the loop.
            currentDateTime = currentDateTime.plus(indexNameFormat.getPeriod());
            if (!currentDateTime.isBefore(interval.getEndMillis())) {
                break;
            }
            indexNames.add(getIndexName(currentDateTime.getMillis()));
        }
        // The last instant before the exclusive end covers the final partial period.
        if (interval.getEndMillis() > interval.getStartMillis()) {
            indexNames.add(getIndexName(interval.getEndMillis() - 1));
        }

        return indexNames;
    }

    public IndexType getType() {
        return indexType;
    }

    @Override
    public String toString() {
        return "TimeBasedIndex{" +
                "indexType=" + indexType +
                ", baseName='" + baseName + '\'' +
                ", alias='" + alias + '\'' +
                ", version='" + version + '\'' +
                ", numberOfShards=" + numberOfShards +
                ", numberOfReplicas=" + numberOfReplicas +
                ", nameFormat=" + indexNameFormat +
                '}';
    }
}
