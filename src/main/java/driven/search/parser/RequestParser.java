/*
 * A parboiled grammar for a whole request. It reads a search expression from SearchParser, then
 * any number of option clauses in any order, then the end of input. Sub-rules push matches onto
 * the value stack, actions pop them into Var and ListVar objects, and the root rule copies each
 * clause's values into one RequestNode. The aggregation rules are generated from the functions
 * given at construction: one alternative per function, and inside each, one alternative per
 * declared parameter.
 */
package driven.search.parser;

import driven.common.util.Pair;
import driven.search.Aggregation;
import driven.search.AggregationFunction;
import driven.search.ParamType;
import driven.search.Search;
import driven.search.ast.OrderOp;
import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.aggregation.AggregationNode;
import driven.search.ast.aggregation.Param;
import driven.search.ast.aggregation.ParamNode;
import driven.search.ast.match.Match;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimeZone;

import org.parboiled.Rule;
import org.parboiled.support.StringVar;
import org.parboiled.support.Var;

public class RequestParser extends SearchParser {

    private Aggregation aggregation;

    public RequestParser(Search search, Aggregation aggregation) {
        super(search);
        this.aggregation = aggregation;
        // Checked here because Aggregations iterates the functions as soon as the rule is built.
        if (this.aggregation == null) {
            throw new UnsupportedOperationException("no aggregation functions provided");
        }
    }

    /**
     * These Vars belong to this rule instance. Each clause's action copies its value into the
     * shared RequestNode right after the clause matches. The list clauses drain their ListVar, so
     * a repeated clause adds only its own items. The search root's node is popped first and the
     * finished RequestNode is pushed last, so it becomes the parse result. EOI makes any trailing
     * text a parse error.
     */
    public Rule RequestRoot() {
        Var<RequestNode> requestNode = new Var<>(new RequestNode());
        ListVar<Match> teams = new ListVar<>();
        Var<Integer> limit = new Var<>(100);
        Var<Integer> from = new Var<>(0);
        Var<TimeZone> timeZone = new Var<>(RequestNode.DEFAULT_TIME_ZONE);
        ListVar<String> fields = new ListVar<>();
        ListVar<Pair<String, OrderOp>> sort = new ListVar<>();
        ListVar<AggregationNode> aggregationVar = new ListVar<>();
        return Sequence(
                Spacing(),
                SearchRoot(),
                requestNode.get().setRootSearchNode((RootSearchNode) pop()),
                ZeroOrMore(
                        FirstOf(
                                Sequence(
                                        Teams(teams),
                                        requestNode.get().addTeams(teams.getListAndClear())
                                ),
                                Sequence(
                                        Limit(limit),
                                        requestNode.get().setLimit(limit.get())
                                ),
                                Sequence(
                                        From(from),
                                        requestNode.get().setFrom(from.get())
                                ),
                                Sequence(
                                        TimeZone(timeZone),
                                        requestNode.get().setTimeZone(timeZone.get())
                                ),
                                Sequence(
                                        Fields(fields),
                                        requestNode.get().addFields(fields.getListAndClear())
                                ),
                                Sequence(
                                        Sort(sort),
                                        requestNode.get().addSorts(sort.getListAndClear())
                                ),
                                Sequence(
                                        Aggregations(aggregationVar),
                                        requestNode.get().addAggregations(aggregationVar.getListAndClear())
                                )
                        )
                ),
                Spacing(),
                push(requestNode.get()),
                EOI
        );
    }


    /**
     * Accepts one team or a parenthesised run of teams. Each StringItemMatch pushes a match, which
     * the following action pops into the list straight away so the stack stays balanced.
     */
    Rule Teams(ListVar<Match> teams) {
        return Sequence(
                IgnoreCase(QueryTerms.TEAMS.getName()),
                COLON,
                FirstOf(
                        Sequence(
                                LPAR,
                                OneOrMore(
                                        StringItemMatch(),
                                        teams.set((Match) pop())
                                ),
                                RPAR
                        ),
                        Sequence(
                                StringItemMatch(),
                                teams.set((Match) pop())
                        )
                )
        );
    }

    /**
     * Aggregation Root
     *
     */
    Rule Aggregations(ListVar<AggregationNode> aggregationVar) {
        // One alternative per function, in the order getAggregations returns them; FirstOf takes
        // the first one that matches.
        Rule[] aggregationFunctions = new Rule[aggregation.getAggregations().length];
        int count = 0;
        for (AggregationFunction type : aggregation.getAggregations()) {
            aggregationFunctions[count++] = AggregationParams(aggregationVar, type);
        }

        // Either "aggregation:" or "agg:" introduces the clause, compared without regard to case.
        return Sequence(
                FirstOf(
                        IgnoreCase(QueryTerms.AGGREGATION.getName() + ":"),
                        IgnoreCase(QueryTerms.AGG.getName() + ":")
                ),
                FirstOf(aggregationFunctions)
        );
    }

    Rule AggregationParams(ListVar<AggregationNode> aggregations, AggregationFunction type) {
        // Nothing in these rules sets this StringVar, so the unnamed alternative passes on
        // whatever value it starts with.
        StringVar aggName = new StringVar();
        // The named form is tried first, for input shaped like name:function:(params), optionally
        // in parentheses. If it fails, the unnamed form function:(params) is tried.
        return FirstOf(
                NestedNamedAggregationsParamsMatch(aggregations, type),
                NestedAggregationParamsMatch(aggregations, aggName, type)
        );
    }

    Rule NestedNamedAggregationsParamsMatch(ListVar<AggregationNode> aggregations, AggregationFunction type) {
        return FirstOf(
                Sequence(LPAR, NamedAggregationsParamsMatch(aggregations, type), RPAR),
                NamedAggregationsParamsMatch(aggregations, type)
        );
    }

    Rule NamedAggregationsParamsMatch(ListVar<AggregationNode> aggregations, AggregationFunction type) {
        StringVar aggName = new StringVar();
        // The name is one or more letters or digits. match() captures its text before the colon is
        // consumed.
        return Sequence(
                OneOrMore(LetterOrDigit()),
                aggName.set(match()),
                COLON,
                NestedAggregationParamsMatch(aggregations, aggName, type)
        );
    }

    Rule NestedAggregationParamsMatch(ListVar<AggregationNode> aggregations, StringVar aggName, AggregationFunction type) {
        return FirstOf(
                Sequence(
                        LPAR,
                        AggregationParamsMatch(aggregations, aggName, type),
                        RPAR
                ),
                AggregationParamsMatch(aggregations, aggName, type)
        );
    }

    Rule AggregationParamsMatch(ListVar<AggregationNode> aggregations, StringVar aggName, AggregationFunction aggType) {
        // The parameters collected for one aggregation. getListAndClear empties this list when the
        // node is built, so the next aggregation starts empty.
        ListVar<ParamNode> params = new ListVar<>();
        return Sequence(
                IgnoreCase(aggType.getName()),
                COLON,
                LPAR,
                AggregationParameters(aggType, params),
                RPAR,
                aggregations.set(
                        new AggregationNode(
                                aggName.get(),
                                aggType,
                                params.getListAndClear()
                        )
                )
        );
    }

    Rule AggregationParameters(AggregationFunction aggType, ListVar<ParamNode> params) {
        // One alternative per declared parameter. ZeroOrMore lets the parameters appear in any
        // order, repeat, or be left out.
        Rule[] expressions = new Rule[aggType.getParams().size()];
        int count = 0;
        for (Map.Entry<String, ParamType> entry : aggType.getParams().entrySet()) {
            expressions[count++] = ParamExpression(entry.getKey(), entry.getValue(), params);
        }
        return ZeroOrMore(FirstOf(expressions));
    }

    Rule ParamExpression(String name, ParamType value, ListVar<ParamNode> params) {
        Var<String> paramField = new Var<>();
        Rule match;
        // The declared type selects the value rule: Numeric uses NumberMatch, NumericList uses
        // NumberListMatch, and any other type is read as a string.
        switch (value) {
            case Numeric:
                match = NumberMatch();
                break;
            case NumericList:
                match = NumberListMatch();
                break;
            default:
                match = StringValueMatch();
                break;
        }
        // match() right after IgnoreCase records the parameter name as written in the input. The
        // value rule pushes a match that is popped into the ParamNode.
        return Sequence(
                IgnoreCase(name),
                paramField.set(match()),
                COLON,
                match,
                params.set(
                        new ParamNode(
                                new Param(paramField.get()),
                                (Match) pop()
                        )
                )
        );
    }

    /**
     * bitLength below 32 allows at most 2147483647. Both match() calls read the digit run, and the
     * trailing Spacing consumes whitespace before the next clause.
     */
    Rule Limit(Var<Integer> limit) {
        // A digit run too large for an int, e.g. "limit:3000000000", fails the rule rather than
        // reaching Integer.parseInt.
        return Sequence(
                IgnoreCase("limit:"),
                OneOrMore(Digit()),
                new BigInteger(match()).bitLength() < 32 && limit.set(Integer.parseInt(match())),
                Spacing()
        );
    }

    Rule From(Var<Integer> from) {
        // The same range check as Limit. For example, 2147483648 has a bitLength of 32, so
        // "from:2147483648" fails this rule.
        return Sequence(
                IgnoreCase("from:"),
                OneOrMore(Digit()),
                new BigInteger(match()).bitLength() < 32 && from.set(Integer.parseInt(match())),
                Spacing()
        );
    }

    Rule TimeZone(Var<TimeZone> timeZone) {
        StringVar value = new StringVar();
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so an unknown zone name
        // does not fail the parse.
        return Sequence(
                IgnoreCase("timezone:"),
                Term(value),
                timeZone.set(TimeZone.getTimeZone(value.get()))
        );
    }

    Rule Fields(ListVar<String> fields) {
        StringVar value = new StringVar();
        // Each ListItem sets value, and the action appends it at once, so the fields keep their
        // input order.
        return Sequence(
                IgnoreCase("fields:"),
                OneOrMore(
                        ListItem(value),
                        fields.set(value.get())
                )
        );
    }

    Rule Sort(ListVar<Pair<String, OrderOp>> sort) {
        Var<Pair<String, OrderOp>> value = new Var<>();
        // Each SortListItem yields a name and order pair that is appended in input order.
        return Sequence(
                IgnoreCase("sort:"),
                OneOrMore(
                        SortListItem(value),
                        sort.set(value.get())
                )
        );
    }

}
