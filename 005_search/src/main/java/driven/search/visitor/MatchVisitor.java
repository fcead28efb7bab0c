/*
 * Base visitor for match nodes, with one callback per match type, each taking the shared context.
 * Only the boolean callback does work: it visits the left then the right operand with this same
 * visitor. Subclasses therefore get recursion through boolean combinations without extra code.
 * Every other callback logs and throws UnsupportedOperationException, so a subclass must override
 * each match type it can meet.
 */
package driven.search.visitor;

import driven.search.ast.AbsoluteDateTimeRangeMatch;
import driven.search.ast.AliasedTermMatch;
import driven.search.ast.BooleanOpMatch;
import driven.search.ast.BytesMatch;
import driven.search.ast.DurationMatch;
import driven.search.ast.IDMatch;
import driven.search.ast.Match;
import driven.search.ast.OffsetDateTimeMatch;
import driven.search.ast.OrdinalDateTimeMatch;
import driven.search.ast.RangeMatch;
import driven.search.ast.RegExMatch;
import driven.search.ast.StringLiteralMatch;
import driven.search.ast.UnaryOpMatch;
import driven.search.ast.ValueMatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchVisitor {
   
   private static final Logger LOG = LoggerFactory.getLogger(MatchVisitor.class);
   
   public void booleanOpMatch(BooleanOpMatch match, VisitorContext context) {
      // Left before right, so subclasses that emit output always see the left operand first.
      match.getLhs().visit(this, context);
      match.getRhs().visit(this, context);
   }

   public void aliasedTermMatch(AliasedTermMatch match, VisitorContext context) {
      throwUnsupported(match);
   }
   
   public void valueMatch(ValueMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void stringLiteralMatch(StringLiteralMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void regexMatch(RegExMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void bytesMatch(BytesMatch match, VisitorContext context) {
      throwUnsupported(match);
   }
   
   public void unaryOpMatch(UnaryOpMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void rangeMatch(RangeMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void durationMatch(DurationMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void ordinalDateTimeMatch(OrdinalDateTimeMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void offsetDateTimeMatch(OffsetDateTimeMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void absoluteDateTimeRangeMatch(AbsoluteDateTimeRangeMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   public void idMatch(IDMatch match, VisitorContext context) {
      throwUnsupported(match);
   }

   /**
    * Warns before throwing, so the offending node is logged even when a caller catches the
    * exception; subclasses can call it for cases they reject.
    */
   protected void throwUnsupported(Match match) {
      LOG.warn("unsupported: {}", match);
      throw new UnsupportedOperationException("unsupported: " + match);
   }
}
