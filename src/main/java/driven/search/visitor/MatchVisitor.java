/*
 * Base visitor for match nodes, where each callback receives the match and a VisitorContext. The
 * boolean-operator callback recurses into both operands, passing itself and the same context, so a
 * whole match tree is walked left operand first. Every other match kind goes to throwUnsupported,
 * which logs a warning and throws UnsupportedOperationException. A subclass must therefore
 * override the callbacks for every match kind it can meet, or the walk stops at the first such
 * node.
 */
package driven.search.visitor;

import driven.search.SearchLogger;
import driven.search.ast.match.AbsoluteDateTimeRangeMatch;
import driven.search.ast.match.AliasedTermMatch;
import driven.search.ast.match.BooleanOpMatch;
import driven.search.ast.match.BytesMatch;
import driven.search.ast.match.DurationMatch;
import driven.search.ast.match.IDMatch;
import driven.search.ast.match.LongValueMatch;
import driven.search.ast.match.Match;
import driven.search.ast.match.NestedTermMatch;
import driven.search.ast.match.OffsetDateTimeMatch;
import driven.search.ast.match.OrdinalDateTimeMatch;
import driven.search.ast.match.RangeMatch;
import driven.search.ast.match.RegExMatch;
import driven.search.ast.match.StringLiteralMatch;
import driven.search.ast.match.UnaryOpMatch;
import driven.search.ast.match.ValueMatch;

public class MatchVisitor {

    /**
     * The left operand is walked completely before the right, so an exception on the left means
     * the right side is never visited.
     */
    public void booleanOpMatch(BooleanOpMatch match, VisitorContext context) {
        match.getLhs().visit(this, context);
        match.getRhs().visit(this, context);
    }

    public void aliasedTermMatch(AliasedTermMatch match, VisitorContext context) {
        throwUnsupported(match);
    }

    public void valueMatch(ValueMatch match, VisitorContext context) {
        throwUnsupported(match);
    }

    public void longValueMatch(LongValueMatch match, VisitorContext context) {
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

    public void nestedTermMatch(NestedTermMatch match, VisitorContext context) {
        throwUnsupported(match);
    }

    /**
     * Shared by every rejecting callback and always throws, so code after a call to it never runs;
     * subclasses call it to reject cases they handle only in part.
     */
    protected void throwUnsupported(Match match) {
        // The warning is logged before the throw, so a rejection is recorded even when a caller
        // catches the exception.
        SearchLogger.LOG.warn("unsupported: {}", match);
        throw new UnsupportedOperationException("unsupported: " + match);
    }

}
