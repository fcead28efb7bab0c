/*
 * Carries a whole search request: the root search node, paging by limit and from, time zone,
 * locale, boolean operators for terms and fields, the fields to return and an ordered sort
 * specification. Its visit methods build a VisitorContext from the request's operators, time zone
 * and locale and pass it with this node to the visitor's requestNode. Null or empty field names
 * are dropped on add, and a sort field given without an operator is stored with NONE.
 */
package driven.search.ast;

import driven.search.util.Pair;
import driven.search.visitor.RequestNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class RequestNode extends Node {
    public static final int DEFAULT_LIMIT = 100;
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");
    public static final Locale DEFAULT_LOCALE = Locale.US;

    RootSearchNode rootSearchNode;
    int limit = DEFAULT_LIMIT;
    int from = 0;
    TimeZone timeZone = null;
    Locale locale = null;
    /**
     * termOp and fieldOp have no setters here and are copied into every visitor context, null
     * included. They take no part in equals or hashCode.
     */
    BooleanOp termOp = null;
    BooleanOp fieldOp = null;
    List<String> fields = new ArrayList<>();
    /**
     * The LinkedHashMap keeps sort fields in the order they were first added, and re-adding a
     * field replaces its operator but keeps its position.
     */
    Map<String, OrderOp> sort = new LinkedHashMap<>();

    public RootSearchNode getRootSearchNode() {
        return rootSearchNode;
    }

    public boolean setRootSearchNode(RootSearchNode rootSearchNode) {
        this.rootSearchNode = rootSearchNode;
        return true;
    }

    public int getLimit() {
        return limit;
    }

    public boolean setLimit(int limit) {
        this.limit = limit;
        return true;
    }

    public int getFrom() {
        return from;
    }

    public boolean setFrom(int from) {
        this.from = from;
        return true;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public boolean setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return true;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean addFields(List<String> fields) {
        // A null list throws NullPointerException, while null or empty entries are skipped by
        // addField.
        for (String field : fields) {
            addField(field);
        }

        return true;
    }

    public void addField(String field) {
        if (field == null || field.isEmpty()) {
            return;
        }

        fields.add(field);
    }

    /**
     * Stores the caller's list itself, so later addField calls add to that same list.
     */
    public boolean setFields(List<String> fields) {
        this.fields = fields;
        return true;
    }

    public boolean addSorts(List<Pair<String, OrderOp>> sortList) {
        for (Pair<String, OrderOp> pair : sortList) {
            // The pair's left side is the field name and its right side the operator.
            addSort(pair.getLhs(), pair.getRhs());
        }
        return true;
    }

    public void addSort(String field, OrderOp op) {
        if (field == null || field.isEmpty()) {
            return;
        }

        if (op == null) {
            op = OrderOp.NONE;
        }

        sort.put(field, op);
    }

    public Map<String, OrderOp> getSort() {
        return sort;
    }

    public boolean setSort(Map<String, OrderOp> sort) {
        this.sort = sort;
        return true;
    }

    public <V extends RequestNodeVisitor> V visit(V visitor) {
        // The context takes termOp, fieldOp, timeZone and locale as they are at this moment, even
        // when they are null.
        return visit(visitor, new VisitorContext(termOp, fieldOp, timeZone, locale));
    }

    public <V extends RequestNodeVisitor> V visit(V visitor, VisitorContext context) {
        // Wraps the incoming context in a new VisitorContext first, so the setters below act on
        // the new object rather than the caller's. All four settings are overwritten, even with
        // null.
        context = new VisitorContext(context);
        context.setTermOp(termOp);
        context.setFieldOp(fieldOp);
        context.setTimeZone(timeZone);
        context.setLocale(locale);

        visitor.requestNode(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        RequestNode that = (RequestNode) object;
        return limit == that.limit &&
                from == that.from &&
                Objects.equals(rootSearchNode, that.rootSearchNode) &&
                Objects.equals(timeZone, that.timeZone) &&
                Objects.equals(locale, that.locale) &&
                Objects.equals(fields, that.fields) &&
                Objects.equals(sort, that.sort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootSearchNode, limit, from, timeZone, locale, fields, sort);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RequestNode{");
        sb.append("rootSearchNode=").append(rootSearchNode);
        sb.append(", limit=").append(limit);
        sb.append(", from=").append(from);
        sb.append(", timeZone=").append(timeZone);
        sb.append(", locale=").append(locale);
        sb.append(", fields=").append(fields);
        sb.append(", sort=").append(sort);
        sb.append('}');
        return sb.toString();
    }
}
