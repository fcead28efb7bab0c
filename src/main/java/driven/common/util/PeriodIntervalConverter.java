/*
 * Parses a command-line option value of the form "first:second" into a pair of periods, using
 * PeriodConverter for each side.
 */
package driven.common.util;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import org.joda.time.Period;

public class PeriodIntervalConverter implements ValueConverter<Pair<Period, Period>> {

	@Override
	public Pair<Period, Period> convert(final String value) {
		// The limit of -1 keeps trailing empty parts. "a:b" gives both periods, "a" gives a pair
		// whose second period is null, and "a:b:c" is rejected with a ValueConversionException.
		final String[] split = value.split(":", -1);
		switch (split.length) {
			case 0:
				throw new ValueConversionException("interval had no values");
			case 1:
				return new Pair<Period, Period>(new PeriodConverter().convert(split[0]), null);
			case 2:
				return new Pair<Period, Period>(new PeriodConverter().convert(split[0]), new PeriodConverter().convert(split[1]));
			default:
				throw new ValueConversionException("too many intervals: " + value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<Pair<Period, Period>> valueType() {
		return (Class<Pair<Period, Period>>) Pair.class.getDeclaringClass();
	}

	@Override
	public String valuePattern() {
		return "*:*";
	}

}
