/*
 * Checks password hashing and the password format rule on users, and the parsing of
 * colon-separated ISO period intervals in which either end may be missing.
 */
package driven.common.datamodel;

import driven.common.datamodel.entity.UserUtil;
import driven.common.datamodel.entity.UserValidator;
import driven.common.util.Pair;
import driven.common.util.PeriodIntervalConverter;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import joptsimple.ValueConversionException;

import org.joda.time.Period;
import org.junit.Test;

import static org.junit.Assert.*;

public class CommonRulesTest {

    @Test
    public void passwordsCheckAgainstTheStoredHash() {
        User user = UserBuilder.builder().withName("ann").withPassword("secret12").build();
        assertTrue(UserValidator.validatePassword(user, "secret12"));
        assertFalse(UserValidator.validatePassword(user, "Secret12"));
        // The public view of the same user must not match the correct password.
        assertFalse(UserValidator.validatePassword(UserUtil.publicView(user), "secret12"));
        // A five-character password fails the format check, and an eight-character one passes.
        assertFalse(UserValidator.isValidPasswordFormat("short"));
        assertTrue(UserValidator.isValidPasswordFormat("longer12"));
    }

    @Test
    public void durationIntervalsAreIsoPeriodsWithOpenEnds() {
        PeriodIntervalConverter converter = new PeriodIntervalConverter();
        // The parts are read without regard to case: "pt2h" parses like "PT2H".
        Pair<Period, Period> both = converter.convert("PT1M:pt2h");
        assertEquals(Period.minutes(1), both.getLhs());
        assertEquals(Period.hours(2), both.getRhs());
        // With no colon, only the left end is set; a leading colon leaves the left end null.
        assertNull(converter.convert("PT1M").getRhs());
        assertNull(converter.convert(":PT1M").getLhs());
        try {
            // A value that is not an ISO period, such as "1h", must throw
            // ValueConversionException.
            converter.convert("1h");
            fail();
        } catch (ValueConversionException expected) {
        }
    }
}
