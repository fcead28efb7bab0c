/*
 * Turns a match subtree into query text by visiting each match node and appending to one shared
 * builder. Field-sensitive values pass through the SearchCase of the field at the front of the
 * context's current-field deque, which the caller pushes before visiting. Boolean, unary, range
 * and nested nodes recurse with this same visitor, so their children write into the same builder.
 * buildString returns the text and empties the builder.
 */
package driven.search.visitor.string;

import driven.common.util.StringUtil;
import driven.search.SearchCase;
import driven.search.ast.BooleanOp;
import driven.search.ast.match.AbsoluteDateTimeRangeMatch;
import driven.search.ast.match.AliasedTermMatch;
import driven.search.ast.match.BooleanOpMatch;
import driven.search.ast.match.BytesMatch;
import driven.search.ast.match.DurationMatch;
import driven.search.ast.match.Field;
import driven.search.ast.match.IDMatch;
import driven.search.ast.match.LongValueMatch;
import driven.search.ast.match.NestedTermMatch;
import driven.search.ast.match.OffsetDateTimeMatch;
import driven.search.ast.match.OrdinalDateTimeMatch;
import driven.search.ast.match.RangeMatch;
import driven.search.ast.match.RegExMatch;
import driven.search.ast.match.StringLiteralMatch;
import driven.search.ast.match.UnaryOpMatch;
import driven.search.ast.match.ValueMatch;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

public class StringMatchVisitor extends MatchVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void booleanOpMatch(BooleanOpMatch match, VisitorContext context) {
        builder.append("( ");
        match.getLhs().visit(this, context);
        builder.append(" ");
        // The operator is resolved through the context's term operator. If the result is still
        // DEFAULT, no keyword is written and only a space separates the operands, e.g. "( a b )"
        // rather than "( a AND b )".
        BooleanOp op = context.getTermOp().resolveDefault(match.getOp());
        if (op != BooleanOp.DEFAULT) {
            builder.append(op.name()).append(" ");
        }
        match.getRhs().visit(this, context);
        builder.append(" )");
    }

    @Override
    public void aliasedTermMatch(AliasedTermMatch match, VisitorContext context) {
        // Terms that are not aliases in this context are rendered as plain values instead.
        if (!match.isAlias(context)) {
            valueMatch(match, context);
            return;
        }
        // Unlike valueMatch, this path assumes a current field is present; on an empty deque
        // peekFirst gives null.
        Field field = context.getCurrentFields().peekFirst();
        SearchCase searchCase = field.getSearchCase();
        builder.append("( ");
        String[] vals = searchCase.apply(match.getValues(context));
        int len = vals.length;
        for (int i = 0; i < len; i++) {
            String v = vals[i];
            builder.append(v).append(" ");
            // The operator goes between values but never after the last one. Values x, y with OR
            // give "( x OR y )"; with DEFAULT they give "( x y )".
            if (i < len - 1 && match.getOp() != BooleanOp.DEFAULT) {
                builder.append(match.getOp().name()).append(" ");
            }
        }
        builder.append(")");
    }

    @Override
    public void valueMatch(ValueMatch match, VisitorContext context) {
        // With no current field on the deque, the value goes through SearchCase.None instead of a
        // field-specific case.
        SearchCase searchCase = SearchCase.None;
        Field field = context.getCurrentFields().peekFirst();
        if (field != null) {
            searchCase = field.getSearchCase();
        }
        builder.append(searchCase.apply(match.getValue(context)));
    }

    @Override
    public void stringLiteralMatch(StringLiteralMatch match, VisitorContext context) {
        // Embedded double quotes are backslash-escaped so the literal stays one quoted token; a"b
        // becomes "a\"b".
        builder.append("\"").append(match.getValue(context).replace("\"", "\\\"")).append("\"");
    }

    @Override
    public void regexMatch(RegExMatch match, VisitorContext context) {
        // Slashes are escaped so the pattern keeps its delimiters; a/b becomes /a\/b/.
        builder.append("/").append(match.getValue(context).replace("/", "\\/")).append("/");
    }

    @Override
    public void bytesMatch(BytesMatch match, VisitorContext context) {
        builder.append(match.getValue(context));
    }

    @Override
    public void unaryOpMatch(UnaryOpMatch match, VisitorContext context) {
        builder.append(match.getOp().getOpString());
        match.getMatch().visit(this, context);
    }

    @Override
    public void rangeMatch(RangeMatch match, VisitorContext context) {
        // The output is the lower inclusion string, the lower bound, " TO ", the upper bound, then
        // the upper inclusion string. Single spaces separate the inclusion strings from the
        // bounds, and both bounds are rendered recursively.
        builder.append(match.getLhsInclusion().getInclusionString()).append(" ");
        match.getLhs().visit(this, context);
        builder.append(" TO ");
        match.getRhs().visit(this, context);
        builder.append(" ").append(match.getRhsInclusion().getInclusionString());
    }

    @Override
    public void durationMatch(DurationMatch match, VisitorContext context) {
        builder.append(match.getValue(context));
    }

    @Override
    public void ordinalDateTimeMatch(OrdinalDateTimeMatch match, VisitorContext context) {
        builder.append(match.getValue(context));
    }

    @Override
    public void offsetDateTimeMatch(OffsetDateTimeMatch match, VisitorContext context) {
        builder.append(match.getValue(context));
    }

    @Override
    public void longValueMatch(LongValueMatch match, VisitorContext context) {
        builder.append(match.getLongValue(context));
    }

    @Override
    public void absoluteDateTimeRangeMatch(AbsoluteDateTimeRangeMatch match, VisitorContext context) {
        // Absolute date-time ranges reuse the generic range rendering, so the match is handled as
        // a RangeMatch.
        rangeMatch(match, context);
    }

    @Override
    public void idMatch(IDMatch match, VisitorContext context) {
        var field = context.getCurrentFields().peekFirst();
        var searchCase = field.getSearchCase();
        builder.append(searchCase.apply(match.getValue(context)));
        // A partial ID gets a trailing * after its cased value.
        if (match.isPartial()) {
            builder.append("*");
        }
    }

    @Override
    public void nestedTermMatch(NestedTermMatch match, VisitorContext context) {
        String nested = match.getNested();
        // A non-empty nested prefix is written directly before the inner match, with no separator.
        if (!StringUtil.isEmpty(nested)) {
            builder.append(nested);
        }
        match.getMatch().visit(this, context);
    }

    /**
     * The finally block clears the builder after the text has been captured, so the next rendering
     * starts empty.
     */
    public String buildString() {
        try {
            return builder.toString();
        } finally {
            builder.setLength(0);
        }
    }
}
