/*
 * Turns free-form date-range text into a Joda Interval for jopt-simple options, using the first
 * date group Natty finds.
 */
package driven.common.util;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import joptsimple.ValueConverter;

import org.joda.time.Interval;

public class NattyIntervalConverter implements ValueConverter<Interval> {
  final Parser parser;

  public NattyIntervalConverter() {
    this.parser = new Parser();
  }

  public NattyIntervalConverter(TimeZone tz) {
    this.parser = new Parser(tz);
  }

  @Override
  public Interval convert(String value) {
    List<DateGroup> groups = parser.parse(value);
    if (groups == null || groups.isEmpty()) throw new RuntimeException("cannot parse: "+value);

    List<Date> dates = groups.get(0).getDates();
    // The first group must hold exactly two dates, taken as start and end; one date or three are
    // rejected.
    if (dates.size() != 2) throw new RuntimeException("parsed wrong number of dates: "+value);

    // Joda's Interval throws if the end falls before the start, so the two dates must come out in
    // order.
    return new Interval(dates.get(0).getTime(), dates.get(1).getTime());
  }

  @Override
  public Class<Interval> valueType() {
    return Interval.class;
  }

  public String valuePattern() { return null; }
}
