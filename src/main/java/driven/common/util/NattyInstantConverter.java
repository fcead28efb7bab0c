/*
 * Lets jopt-simple options accept free-form date text by parsing it with Natty, optionally in a
 * given time zone, and turning the first date found into a Joda Instant.
 */
package driven.common.util;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.List;
import java.util.TimeZone;

import joptsimple.ValueConverter;

import org.joda.time.Instant;

public class NattyInstantConverter implements ValueConverter<Instant> {
  final Parser parser;

  public NattyInstantConverter() {
    this.parser = new Parser();
  }

  public NattyInstantConverter(TimeZone tz) {
    this.parser = new Parser(tz);
  }

  @Override
  public Instant convert(String value) {
    List<DateGroup> groups = parser.parse(value);
    if (groups == null || groups.isEmpty()) throw new RuntimeException("cannot parse: "+value);
    // Only the first date of the first group is used; any other dates or groups are ignored.
    return new Instant(groups.get(0).getDates().get(0));
  }

  @Override
  public Class<Instant> valueType() {
    return Instant.class;
  }

  public String valuePattern() { return null; }
}
