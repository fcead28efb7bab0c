/*
 * Carries the settings a visitor walk needs: default boolean operators for terms and fields, time
 * zone, locale and a "now" token. It also holds mutable state gathered during a walk, namely a
 * stack of current fields and a list of intervals. Setters ignore null, so a setting can be
 * replaced but never cleared. The copy constructor copies only the settings, and the field stack
 * and interval list start empty, so a copy shares neither with the original.
 */
package driven.search.visitor;

import driven.search.ast.BooleanOp;
import driven.search.ast.RequestNode;
import driven.search.ast.match.Field;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Interval;

public class VisitorContext {

    BooleanOp termOp = null;
    BooleanOp fieldOp = null;
    TimeZone timeZone = null;
    Locale locale = null;
    String nowToken = null;

    /**
     * Returned directly by getCurrentFields, so callers push and pop on this same deque.
     */
    Deque<Field> currentFields = new LinkedList<>();

    /**
     * Filled by addInterval and returned without copying, so callers see the live list.
     */
    List<Interval> intervals = new ArrayList<>();

    public VisitorContext(VisitorContext context) {
        termOp = context.termOp;
        fieldOp = context.fieldOp;
        timeZone = context.timeZone;
        locale = context.locale;
        nowToken = context.nowToken;
    }

    /**
     * Takes the defaults from BooleanOp.DEFAULT and RequestNode's default time zone and locale;
     * nowToken stays null.
     */
    public VisitorContext() {
        termOp = BooleanOp.DEFAULT;
        fieldOp = BooleanOp.DEFAULT;
        timeZone = RequestNode.DEFAULT_TIME_ZONE;
        locale = RequestNode.DEFAULT_LOCALE;
    }

    /**
     * Chains to the default constructor first, so the other settings keep their defaults, and a
     * null token leaves nowToken null.
     */
    public VisitorContext(String nowToken) {
        this();
        this.nowToken = nowToken;
    }

    /**
     * A null argument keeps the default because the setters skip null; for example, a given zone
     * with a null locale yields that zone and the default locale.
     */
    public VisitorContext(TimeZone timeZone, Locale locale) {
        this();
        setTimeZone(timeZone);
        setLocale(locale);
    }
    
    public VisitorContext(BooleanOp termOp, BooleanOp fieldOp, TimeZone timeZone, Locale locale) {
        this();
        setTermOp(termOp);
        setFieldOp(fieldOp);
        setTimeZone(timeZone);
        setLocale(locale);
    }

    public void setTermOp(BooleanOp termOp) {
        if (termOp != null) {
            this.termOp = termOp;
        }
    }

    public BooleanOp getTermOp() {
        return termOp;
    }

    public void setFieldOp(BooleanOp fieldOp) {
        if (fieldOp != null) {
            this.fieldOp = fieldOp;
        }
    }

    public BooleanOp getFieldOp() {
        return fieldOp;
    }

    public void setTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setNowToken(String nowToken) {
        if (nowToken != null) {
            this.nowToken = nowToken;
        }
    }

    public String getNowToken() {
        return nowToken;
    }

    public Deque<Field> getCurrentFields() {
        return currentFields;
    }

    public void addInterval(Interval interval) {
        intervals.add(interval);
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

}
