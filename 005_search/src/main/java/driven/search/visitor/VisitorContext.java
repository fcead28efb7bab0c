/*
 * Holds the settings shared across one visit: operators for joining terms and fields, and the time
 * zone and locale for moving dates. It also carries an optional now token and a deque of the
 * fields being visited, innermost at the head. Setters ignore null, so a null argument keeps the
 * current value.
 */
package driven.search.visitor;

import driven.search.ast.BooleanOp;
import driven.search.ast.Field;
import driven.search.ast.RequestNode;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class VisitorContext {

   BooleanOp termOp = null;
   BooleanOp fieldOp = null;
   TimeZone timeZone = null;
   Locale locale = null;
   String nowToken = null;
   /**
    * String visitors push a field on entry and pop it on exit; readers use peekFirst.
    */
   Deque<Field> currentFields = new LinkedList<>();

   /**
    * Copies the settings but not the field stack; the copy starts with its own empty deque.
    */
   public VisitorContext(VisitorContext context) {
      this.termOp = context.termOp;
      this.fieldOp = context.fieldOp;
      this.timeZone = context.timeZone;
      this.locale = context.locale;
      this.nowToken = context.nowToken;
   }

   /**
    * Both operators start as DEFAULT, while nowToken stays null.
    */
   public VisitorContext() {
      this.termOp = BooleanOp.DEFAULT;
      this.fieldOp = BooleanOp.DEFAULT;
      // timezone basis for moving dateTime
      this.timeZone = RequestNode.DEFAULT_TIME_ZONE;
      // locale basis for moving dateTime to beginning/end of week
      this.locale = RequestNode.DEFAULT_LOCALE;
   }

   public VisitorContext(String nowToken) {
      this();
      this.nowToken = nowToken;
   }

   /**
    * Does not chain to this(), so both operators stay null, as do time zone or locale when passed
    * null.
    */
   public VisitorContext(TimeZone timeZone, Locale locale) {
      setTimeZone(timeZone);
      setLocale(locale);
   }

   /**
    * Null arguments leave their fields null, as no defaults are set here.
    */
   public VisitorContext(BooleanOp termOp, BooleanOp fieldOp, TimeZone timeZone, Locale locale) {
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
}
