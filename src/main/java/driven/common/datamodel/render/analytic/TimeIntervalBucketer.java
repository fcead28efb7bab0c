package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.es.query.scope.ScopeQueryParameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;

public class TimeIntervalBucketer {
    public static final int DEFAULT_BUCKETS_COUNT = 50;
    public static final Map<String,Long> DEFAULT_BUCKET_SIZES = new LinkedHashMap<String,Long>();

    public static final Map<String,Long> BUCKET_INTERVALS = new LinkedHashMap<String,Long>();

    protected final ScopeQueryParameters params;

    protected long userTimezoneOffsetMillis = 0;
    protected int weekStartsOnDay = org.joda.time.DateTimeConstants.MONDAY;

    long bucketsSince = 0, bucketsTill = 0;

    Instant sinceInstant = null;
    Instant tillInstant;

    Instant paginationTillInstant;

    int pageNum = 0;
    boolean morePages;

    // bucketSize is set during initBucketing()
    protected String bucketSize;
    protected Map<String,Long> bucketSizes;
    private int bucketsPerPage;

    static {
        // half an hour
        // hour
        // 12 hours
        // days
        // weeks
        // months
        DEFAULT_BUCKET_SIZES.put("30m", TimeUnit.MINUTES.toMillis(30));
        DEFAULT_BUCKET_SIZES.put("1h", TimeUnit.MINUTES.toMillis(60));
        DEFAULT_BUCKET_SIZES.put("12h", TimeUnit.HOURS.toMillis(12));
        DEFAULT_BUCKET_SIZES.put("1d", TimeUnit.DAYS.toMillis(1));
        DEFAULT_BUCKET_SIZES.put("1w", TimeUnit.DAYS.toMillis(7));
        DEFAULT_BUCKET_SIZES.put("1M", TimeUnit.DAYS.toMillis(31));

        BUCKET_INTERVALS.put("1m", TimeUnit.MINUTES.toMillis(1));
        BUCKET_INTERVALS.put("2m", TimeUnit.MINUTES.toMillis(2));
        BUCKET_INTERVALS.put("5m", TimeUnit.MINUTES.toMillis(5));
        BUCKET_INTERVALS.put("10m", TimeUnit.MINUTES.toMillis(10));
        BUCKET_INTERVALS.put("30m", TimeUnit.MINUTES.toMillis(30));
        BUCKET_INTERVALS.put("1h", TimeUnit.MINUTES.toMillis(60));
        BUCKET_INTERVALS.put("2h", TimeUnit.HOURS.toMillis(2));
        BUCKET_INTERVALS.put("3h", TimeUnit.HOURS.toMillis(3));
        BUCKET_INTERVALS.put("6h", TimeUnit.HOURS.toMillis(6));
        BUCKET_INTERVALS.put("9h", TimeUnit.HOURS.toMillis(9));
        BUCKET_INTERVALS.put("12h", TimeUnit.HOURS.toMillis(12));
        BUCKET_INTERVALS.put("18h", TimeUnit.HOURS.toMillis(18));
        BUCKET_INTERVALS.put("1d", TimeUnit.DAYS.toMillis(1));
        BUCKET_INTERVALS.put("2d", TimeUnit.DAYS.toMillis(2));
        BUCKET_INTERVALS.put("1w", TimeUnit.DAYS.toMillis(7));
        BUCKET_INTERVALS.put("1M", TimeUnit.DAYS.toMillis(31));
        BUCKET_INTERVALS.put("6M", TimeUnit.DAYS.toMillis(31 * 6));
        BUCKET_INTERVALS.put("12M", TimeUnit.DAYS.toMillis(31 * 12));
    }

    /**
     * Constructs bucketer with default bucket timeline table: { "30m" = 1800000, "1h" = 3600000, "12h" = 43200000, "1d" = 86400000, "1w" = 604800000, "1M" = 2678400000 }
     * 
     * @param params
     *            - request parameters of the evaluated period
     * @param userTimezoneOffset
     *            - in milliseconds
     * @param weekStartsOnDay
     *            - 1 is Monday, 7 is Sunday; others - as number
     */
    public TimeIntervalBucketer(MultivaluedMap<String, String> params, long userTimezoneOffset,
            int weekStartsOnDay) {
        this(params, userTimezoneOffset, weekStartsOnDay, DEFAULT_BUCKET_SIZES,
                DEFAULT_BUCKETS_COUNT);
    }

    /**
     * @param params
     *            containing 'since' and 'till' parameters of evaluated period
     * @param userTimezoneOffset
     *            in milliseconds
     */
    public TimeIntervalBucketer(MultivaluedMap<String, String> params, long userTimezoneOffset,
            int weekStartsOnDay, Map<String,Long> bucketIntervals, int bucketsPerPage) {
        this.bucketsPerPage = bucketsPerPage;
        bucketSizes = bucketIntervals;
        this.params = new ScopeQueryParameters(params);
        userTimezoneOffsetMillis = userTimezoneOffset;
        if (weekStartsOnDay > 0 && weekStartsOnDay < 8) {
            this.weekStartsOnDay = weekStartsOnDay;
        }
        initBucketing();
    }

    /**
     * Bounds the analyzed time interval
     */
    private void initBucketing() {
        if (StringUtils.isNotBlank((String)params.getParams().getFirst("till"))) {
            tillInstant = params.getTillDate();
        } else {
            tillInstant = Instant.now();
        }
        paginationTillInstant = tillInstant;

        sinceInstant = StringUtils.isNotBlank((String)params.getParams().getFirst(
                "since")) ? params.getSinceDate() : new Instant(0);

        bucketSize = StringUtils.isNotBlank((String)params.getParams().getFirst("bucket_size")) ? (String)params
                .getParams().getFirst("bucket_size") : findBucketInterval(tillInstant.getMillis()
                - sinceInstant.getMillis());

        if (bucketSize != null && !isSupportedBucketSize(bucketSize)) {
            throw new DrivenException("unsupported bucket size: " + bucketSize);
        }

        if (StringUtils.isNotBlank((String)params.getParams().getFirst("page_num"))) {
            pageNum = Integer.valueOf((String)params.getParams().getFirst("page_num"));
            if (pageNum != 0) {
                if (isMonthBasedInterval(bucketSize)) {
                    MutableDateTime mutableTillInstant = tillInstant.toMutableDateTime();
                    mutableTillInstant.addMonths((-1 * pageNum * bucketsPerPage * getMonthsCount(bucketSize)));
                    paginationTillInstant = mutableTillInstant.toInstant();
                } else {
                    paginationTillInstant = paginationTillInstant.minus(bucketsPerPage * pageNum
                            * bucketSizes.get(bucketSize));
                }
            }
        }

        Interval analyticInterval = roundInterval(sinceInstant.getMillis(),
                paginationTillInstant.getMillis(), bucketSize, bucketSizes, bucketsPerPage,
                userTimezoneOffsetMillis, weekStartsOnDay);

        bucketsSince = analyticInterval.getStart().getMillis();
        bucketsTill = analyticInterval.getEnd().getMillis();

        morePages = bucketsSince > sinceInstant.getMillis();
    }

    /**
     * A month based size needs a positive month count, any other size must be a known bucket size
     */
    private boolean isSupportedBucketSize(String size) {
        if (isMonthBasedInterval(size)) {
            String count = size.substring(0, size.length() - 1);
            return count.matches("\\d{1,9}") && Integer.parseInt(count) > 0;
        }
        return bucketSizes.containsKey(size);
    }

    /**
     * Finds start, end time instances bounding the analyzed bucketSize period
     * 
     * @param rangeSince
     * @param paginationTill
     * @param bucketSize
     *            - must not be blank
     * @param bucketSizes
     * @param bucketsPerPage
     * @param userTimezoneOffsetMillis
     * @param weekStartsOnDay
     * @return
     * @throws DrivenException
     *             thrown if bucketSize is blank
     */
    static Interval roundInterval(Long rangeSince, Long paginationTill, String bucketSize,
            Map<String,Long> bucketSizes, int bucketsPerPage, long userTimezoneOffsetMillis,
            int weekStartsOnDay) throws DrivenException {
        Instant tillInstant;

        if (StringUtils.isBlank(bucketSize)) {
            throw new DrivenException("analytic date interval range exceeds current range limit");
        }

        MutableDateTime mutableSince = new MutableDateTime(paginationTill);
        if (isMonthBasedInterval(bucketSize)) {
            mutableSince.addMonths(- bucketsPerPage * getMonthsCount(bucketSize));
        } else {
            mutableSince.add(-bucketsPerPage * bucketSizes.get(bucketSize));
        }

        if (mutableSince.getMillis() < rangeSince) {
            mutableSince = new MutableDateTime(rangeSince);
        }

        mutableSince.setMillis(roundSinceInstant(mutableSince.toInstant(), bucketSize, bucketSizes,
                userTimezoneOffsetMillis, weekStartsOnDay));
        tillInstant = findRangeEnd(mutableSince.getMillis(), paginationTill, bucketSize,
                bucketSizes, userTimezoneOffsetMillis);

        return new org.joda.time.Interval(mutableSince, tillInstant);
    }

    /**
     * Rounds the provided sinceInstant down to the start of the time interval bucket that includes it
     * 
     * @param sinceInstant
     *            - assumed to always be less than tillInstant by at least one interval size
     * @param bucketSize
     * @param bucketSizes
     * @param userTimezoneOffsetMillis
     * @param weekStartsOnDay
     * @return
     */
    private static Instant roundSinceInstant(Instant sinceInstant, String bucketSize,
            Map<String,Long> bucketSizes, long userTimezoneOffsetMillis, int weekStartsOnDay) {
        if (isMonthBasedInterval(bucketSize)) {
            MutableDateTime mutableSince = new MutableDateTime(sinceInstant.getMillis()
                    + userTimezoneOffsetMillis, DateTimeZone.UTC);

            mutableSince.setDayOfMonth(1); // set to the first day of month instead of rounding
            int monthNum = getMonthsCount(bucketSize);
            if (monthNum > 1) {
                mutableSince.setMonthOfYear(mutableSince.getMonthOfYear()
                        - (mutableSince.getMonthOfYear() - 1) % monthNum); // round down to the first month of range
            }

            mutableSince.setMillisOfDay(0); // and to start of day instead of rounding

            return new Instant(mutableSince.getMillis() - userTimezoneOffsetMillis);
        } else if ("1w".equals(bucketSize)) {
            MutableDateTime mutableSince = new MutableDateTime(sinceInstant.getMillis()
                    + userTimezoneOffsetMillis, DateTimeZone.UTC);
            if (mutableSince.get(DateTimeFieldType.dayOfWeek()) < weekStartsOnDay) {
                mutableSince.addWeeks(-1);
            }
            mutableSince.setDayOfWeek(weekStartsOnDay);
            mutableSince.setMillisOfDay(0);
            return new Instant(mutableSince.getMillis() - userTimezoneOffsetMillis);
        } else {
            if ((sinceInstant.getMillis() + userTimezoneOffsetMillis)
                    % bucketSizes.get(bucketSize) == 0) { // rounding is not needed
                return sinceInstant;
            }

            long x = (sinceInstant.getMillis() + userTimezoneOffsetMillis)
                    / bucketSizes.get(bucketSize);
            return new Instant((x * bucketSizes.get(bucketSize)) - userTimezoneOffsetMillis);
        }
    }

    /**
     * Calculates the end of the first whole-bucket range starting at rangeStart that reaches oldRangeEnd
     * 
     * @param rangeStart
     * @param oldRangeEnd
     *            - bucket end marker
     * @param bucketSize
     * @param bucketSizes
     *            bucket size durations
     * @param userTimezoneOffsetMillis
     * @return
     */
    private static Instant findRangeEnd(long rangeStart, long oldRangeEnd, String bucketSize,
            Map<String,Long> bucketSizes, long userTimezoneOffsetMillis) {
        long instant = rangeStart;
        if (isMonthBasedInterval(bucketSize)) {
            MutableDateTime mutableTill = new MutableDateTime(instant);
            int monthNum = getMonthsCount(bucketSize);
            while (mutableTill.isBefore(oldRangeEnd)) {
                mutableTill.addMonths(monthNum);
            }
            mutableTill.addMillis(-1);
            instant = mutableTill.getMillis();
        } else {
            do {
                instant += bucketSizes.get(bucketSize);
            } while (instant < oldRangeEnd);
        }

        return new Instant(instant);
    }

    /**
     * Finds the first bucket interval which splits the given range into fewer than bucketsPerPage buckets
     * 
     * @param rangeMillis
     *            time range milliseconds
     * @return the first fitting bucket interval, or the last one if none fits
     */
    protected String findBucketInterval(long rangeMillis) {
        String result = null;

        for (Map.Entry<String,Long> testInterval : bucketSizes.entrySet()) {
            result = testInterval.getKey();
            if (rangeMillis / testInterval.getValue() < bucketsPerPage) {
                break;
            }
        }

        return result;
    }

    public List<String> getSupportedBucketSizes() {
        return getSupportedBucketSizes(true);
    }

    /**
     * Lists time interval units suitable with given sinceMillis, tillMillis range (less or equal to range duration)
     * 
     * @param pagination
     *            - while true, includes bucket sizes below range duration to allow pagination through all applications; while false excludes those below range duration divided by buckets per page
     * @return list of time interval units
     */
    public List<String> getSupportedBucketSizes(boolean pagination) {
        List<String> effBucketSizes = new ArrayList<String>();
        long upperLimit = sinceInstant == null ? Long.MAX_VALUE : tillInstant.getMillis()
                - sinceInstant.getMillis();
        long lowerLimit = pagination ? 0 : upperLimit / bucketsPerPage;

        for (Map.Entry<String,Long> bucketSize : bucketSizes.entrySet()) {
            if (pagination && bucketSize.getValue() <= upperLimit) {
                effBucketSizes.add(bucketSize.getKey());
            } else if (!pagination && bucketSize.getValue() >= lowerLimit
                    && bucketSize.getValue() <= upperLimit) {
                effBucketSizes.add(bucketSize.getKey());
            }
        }

        if (effBucketSizes.isEmpty() && pagination) {
            effBucketSizes.add(bucketSizes.keySet().iterator().next());
        }

        return effBucketSizes;
    }

    public long getBucketsTill() {
        return bucketsTill;
    }

    public long getBucketsSince() {
        return bucketsSince;
    }

    public String getEffectiveBucketSize() {
        return bucketSize;
    }

    /**
     * @param numberObject
     * @param defaultIfNull
     * @return return numberObject if not null else defaultIfNull. numberObject assumed to be of Number type if not null, otherwise result is undefined
     */
    public static Number getNumberOrDefault(Object numberObject, Number defaultIfNull) {
        return numberObject != null ? (Number)numberObject : defaultIfNull;
    }

    public int getPageNum() {
        return pageNum;
    }

    public boolean hasMorePages() {
        return morePages;
    }

    public static boolean isMonthBasedInterval(String intervalCode) {
        return intervalCode != null && intervalCode.charAt(intervalCode.length() - 1) == 'M';
    }

    public static int getMonthsCount(String intervalCode) {
        return isMonthBasedInterval(intervalCode) ? Integer.valueOf(intervalCode.substring(0,
                intervalCode.length() - 1)) : 0;
    }
}
