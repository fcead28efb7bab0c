/*
 * Computes UTC millisecond instants for the start of calendar periods and formats dates as UTC
 * strings. Relative starts move the current time by a signed offset of a unit and truncate to that
 * unit. Prior-absolute starts find the latest start of a given month or weekday before now. Both
 * pass the unit through getCanonicalUnit first, and week starts use the locale's first day mapped
 * to Joda numbering.
 */
package driven.search.util;

import driven.search.unit.CalendarUnits;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;

public class DateTimeUtil {
   
   private DateTimeUtil() {}
   
   /**
    * Every DateTime built here uses this UTC chronology, so midnights and month boundaries are UTC
    * ones whatever the JVM default zone.
    */
   static final Chronology UTC_CHRONOLOGY = ISOChronology.getInstanceUTC();

   public static int getCurrentYear() {
      return 1970 + (int) Math.floor(System.currentTimeMillis() / 1000 / 31556926);
   }

   public static int getCurrentMonth() {
      // Joda months run 1..12, read in UTC to match the computed instant.
      return new DateTime(beginningOfRelative(Locale.US, CalendarUnits.month, 0), UTC_CHRONOLOGY).getMonthOfYear();
   }

   public static long beginningOfPriorAbsolute(Locale locale, CalendarUnits unit, int ordinal) {
      DateTime dateTime = new DateTime(UTC_CHRONOLOGY);
      return DateTimeUtil.beginningOfPriorAbsolute(dateTime, locale, unit, ordinal);
   }
   
   static long beginningOfPriorAbsolute(DateTime dateTime, Locale locale, CalendarUnits unit, int ordinal) {
      unit = unit.getCanonicalUnit();
      switch (unit) {
         case years:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case months:
            // Ordinal 0..11 becomes month 1..12, and the current or an earlier month targets last
            // year: in April ordinal 2 gives March 1 this year, in March it gives March 1 last
            // year.
            ordinal %= 12;
            ordinal++;
            if (dateTime.getMonthOfYear() <= ordinal) {
               dateTime = dateTime.minusYears(1);
            }
            dateTime = dateTime.withMonthOfYear(ordinal).withDayOfMonth(1).withTime(0, 0, 0, 0);
            break;
         case quarters:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case weeks:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case days:
            // Ordinals use Calendar numbering (1=Sunday .. 7=Saturday) and are moved to Joda's: 2
            // becomes 1 (Monday), 1 becomes 7 (Sunday). If today is on or before the target in the
            // Monday-based week, a week is taken off, so on a Monday ordinal 2 gives last Monday.
            if (ordinal == 0) {
               throw new IllegalArgumentException("day of week ordinal may not be zero");
            }
            ordinal--;
            if (ordinal == 0) {
               ordinal = 7;
            }
            if (dateTime.getDayOfWeek() <= ordinal) {
               dateTime = dateTime.minusWeeks(1);
            }
            dateTime = dateTime.withDayOfWeek(ordinal).withTime(0, 0, 0, 0);
            break;
         case hours:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case minutes:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case seconds:
            throw new UnsupportedOperationException("currently not supported: " + unit);
         case milliseconds:
            throw new UnsupportedOperationException("currently not supported: " + unit);
      }
      return dateTime.toInstant().getMillis();
   }

   public static long beginningOfRelative(Locale locale, CalendarUnits unit, int offset) {
      DateTime dateTime = new DateTime(UTC_CHRONOLOGY);
      return beginningOfRelative(dateTime, locale, unit, offset);
   }

   /**
    * Adds the offset and clears every smaller field, so offset 0 gives the start of the current
    * unit; for example 14:37:12 with hours and -1 gives 13:00:00.000.
    */
   public static long beginningOfRelative(DateTime dateTime, Locale locale, CalendarUnits unit, int offset) {
      unit = unit.getCanonicalUnit();
      switch (unit) {
         case years:
            dateTime = dateTime.plusYears(offset).withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0);
            break;
         case months:
            dateTime = dateTime.plusMonths(offset).withDayOfMonth(1).withTime(0, 0, 0, 0);
            break;
         case days:
            dateTime = dateTime.plusDays(offset).withTime(0, 0, 0, 0);
            break;
         case hours:
            dateTime = dateTime.plusHours(offset).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            break;
         case minutes:
            dateTime = dateTime.plusMinutes(offset).withSecondOfMinute(0).withMillisOfSecond(0);
            break;
         case seconds:
            dateTime = dateTime.plusSeconds(offset).withMillisOfSecond(0);
            break;
         case quarters: {
            // a quarter begins at its first month
            int currentQuarter = getQuarter(dateTime);
            // In May the quarter is ceil(5/3.0)=2 and its first month is 4; offset -1 moves back 3
            // months to January 1.
            int firstMonthOfQuarter = getFirstMonthOfQuarter(currentQuarter);
            // adjust offset by quarter
            int offsetMonths = offset * 3;
            dateTime = dateTime.withMonthOfYear(firstMonthOfQuarter).plusMonths(offsetMonths).withDayOfMonth(1)
                  .withTime(0, 0, 0, 0);
            break;
         }
         case weeks: {
            // Joda time is 1=MONDAY .. 7=SUNDAY
            // move to the locale's first day of week, stepping back one week
            // when that day lies after the date
            int firstDayOfWeek = getFirstDayOfWeek(locale);
            // The week start is located in the current Joda Monday-based week and can lie after
            // dateTime, so one week is taken off when it does.
            int weekOffset = dateTime.getDayOfWeek() < firstDayOfWeek ? 1 : 0;
            // With Sunday first (7) on a Wednesday (3), weekOffset is 1: withDayOfWeek(7) lands on
            // the coming Sunday, and one week back gives the Sunday before.
            dateTime = dateTime.withDayOfWeek(firstDayOfWeek).plus(Period.weeks(offset - weekOffset))
                  .withTime(0, 0, 0, 0);
            break;
         }
      }
      return dateTime.toInstant().getMillis();
   }

   public static int getQuarter(DateTime dateTime) {
      return getQuarter(dateTime.getMonthOfYear());
   }

   public static int getQuarter(int monthOfYear) {
      // Months 1..3 give 1 and 4..6 give 2, because 5/3.0 rounds up to 2.
      return (int) Math.ceil(monthOfYear / 3.0);
   }

   public static int getFirstMonthOfQuarter(int quarter) {
      // Quarters 1..4 map to months 1, 4, 7, 10; quarter 2 gives 1 + 3 = 4.
      return 1 + ((quarter - 1) * 3);
   }

   public static int getFirstDayOfWeek(Locale locale) {

      // Joda time is 1=MONDAY .. 7=SUNDAY
      // Calendar is 1=SUNDAY .. 7=SATURDAY
      int firstDayOfWeek = java.util.Calendar.getInstance(locale).getFirstDayOfWeek();
      // Sunday 1 gives (6 % 7) + 1 = 7, Monday 2 gives 1, and Saturday 7 gives 6.
      return 1 + ((firstDayOfWeek + 5) % 7);
   }

   public static String printCalendar(Calendar instant) {
      // The Calendar's own zone is dropped; only its instant is kept and formatted in UTC.
      Date date = new Date(instant.getTimeInMillis());
      return printDate(date);
   }
   
   public static String printDate(Date date) {
      return printDate(date, DateFormat.FULL);
   }
   
   public static String printDate(Date date, int style) {
      // The JVM default locale sets the wording of the formatted date.
      DateFormat dateInstance = DateFormat.getDateInstance(style);
      // always assume UTC. this will change string of non-UTC inputs
      dateInstance.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateInstance.format(date);
   }
   
   public static String printYMDDate(Date date) {
      // A new formatter on each call means no SimpleDateFormat state is shared between callers.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      // always assume UTC. this will change string of non-UTC inputs
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(date);
   }
}
