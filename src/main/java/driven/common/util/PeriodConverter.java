/*
 * Turns command-line option text into a Joda Period using the ISO standard period format, as a
 * joptsimple value converter.
 */
package driven.common.util;

import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

/** Reads an ISO-8601 period such as "PT1H" or "P1DT30M"; a blank value is no period (null). */
public class PeriodConverter implements ValueConverter<Period> {

    @Override
    public Period convert(String value) {
        if (StringUtils.isBlank(value))
            return null;
        try {
            // Trimming and upper-casing first lets input such as " pt1h" parse the same as "PT1H".
            return ISOPeriodFormat.standard().parsePeriod(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // A parse failure is rethrown as the conversion error joptsimple expects, keeping the
            // original cause.
            throw new ValueConversionException("not an ISO-8601 period: " + value, e);
        }
    }

    @Override
    public Class<Period> valueType() {
        return Period.class;
    }

    @Override
    public String valuePattern() {
        return "PnYnMnWnDTnHnMnS";
    }
}
