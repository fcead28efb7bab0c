/*
 * Renders a match subtree as query text, appending to one builder in visit order. Term values pass
 * through the SearchCase of the field at the head of the context's current-field deque, so the
 * caller must push a Field before visiting. Literals, regexes, bytes, durations and dates are
 * appended as returned. buildString hands back the text and empties the builder for reuse.
 */
package driven.search.visitor;

import driven.search.SearchCase;
import driven.search.ast.AbsoluteDateTimeRangeMatch;
import driven.search.ast.AliasedTermMatch;
import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpMatch;
import driven.search.ast.BytesMatch;
import driven.search.ast.DurationMatch;
import driven.search.ast.Field;
import driven.search.ast.IDMatch;
import driven.search.ast.OffsetDateTimeMatch;
import driven.search.ast.OrdinalDateTimeMatch;
import driven.search.ast.RangeMatch;
import driven.search.ast.RegExMatch;
import driven.search.ast.StringLiteralMatch;
import driven.search.ast.UnaryOpMatch;
import driven.search.ast.ValueMatch;

public class StringMatchVisitor extends MatchVisitor {
   
   StringBuilder builder = new StringBuilder();

   @Override
   public void idMatch(IDMatch match, VisitorContext context) {

      // peekFirst gives null on an empty deque, so this depends on a field having been pushed by
      // the caller.
      SearchCase searchCase = ((Field) context.getCurrentFields().peekFirst()).getSearchCase();
      builder.append(searchCase.apply(match.getValue(context)));
      // Partial ids get a trailing wildcard, so abc becomes abc*.
      if (match.isPartial()) {
         builder.append("*");
      }
   }
   
   @Override
   public void booleanOpMatch(BooleanOpMatch match, VisitorContext context) {
      builder.append("( ");
      match.getLhs().visit(this, context);
      builder.append(" ");
      // The node's operator is resolved against the context's term operator. When the result is
      // DEFAULT no word is written, so output reads '( a b )' rather than '( a AND b )'.
      BooleanOp op = context.getTermOp().resolveDefault(match.getOp());
      if (op != BooleanOp.DEFAULT) {
         builder.append(op.name());
         builder.append(" ");
      }
      match.getRhs().visit(this, context);
      builder.append(" )");
   }

   @Override
   public void aliasedTermMatch(AliasedTermMatch match, VisitorContext context) {
      
      // A term that is not an alias renders as its single value.
      if (!match.isAlias(context)) {
         valueMatch(match, context);
         return;
      }
      
      SearchCase searchCase = ((Field) context.getCurrentFields().peekFirst()).getSearchCase();
      builder.append("( ");
      String[] values = searchCase.apply(match.getValues(context));
      int length = values.length;
      // Values are joined with the match's own operator, not the context's: [x, y] with OR gives
      // '( x OR y )', and with DEFAULT gives '( x y )'.
      for (int i = 0; i < length; i++) {
         builder.append(values[i]);
         builder.append(" ");
         if (i < length - 1 && match.getOp() != BooleanOp.DEFAULT) {
            builder.append(match.getOp().name());
            builder.append(" ");
         }
      }
      builder.append(")");
   }

   @Override
   public void valueMatch(ValueMatch match, VisitorContext context) {
      SearchCase searchCase = ((Field) context.getCurrentFields().peekFirst()).getSearchCase();
      builder.append(searchCase.apply(match.getValue(context)));
   }

   @Override
   public void stringLiteralMatch(StringLiteralMatch match, VisitorContext context) {
      // A quote inside the value gets a backslash before it, so the closing quote stays
      // unambiguous.
      builder.append("\"").append(match.getValue(context).replace("\"", "\\\"")).append("\"");
   }

   @Override
   public void regexMatch(RegExMatch match, VisitorContext context) {
      // A slash inside the pattern is escaped, so a/b becomes /a\/b/.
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
   public void absoluteDateTimeRangeMatch(AbsoluteDateTimeRangeMatch match, VisitorContext context) {
      // Rendered exactly as any range, through the RangeMatch callback.
      rangeMatch(match, context);
   }
   
   public String buildString() {
      // The string is taken before the finally clause clears the builder, so the next render
      // starts empty.
      try {
         return builder.toString();
      } finally {
         builder.setLength(0);
      }
   }
}
