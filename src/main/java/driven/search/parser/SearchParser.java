/*
 * Builds a parboiled grammar for queries of the form '<process level>: ( filters query )'. Rule
 * actions push AST nodes onto the parser's value stack, so a successful parse of SearchRoot leaves
 * a RootSearchNode on top. The Search object supplies the process-level keywords, the searchable
 * fields and whether unknown fields are allowed, and rule methods read them as they build rules.
 * Each field's value rule is chosen from its fixed values, aliases or SearchType, and covers
 * terms, literals, IDs, regexes, numbers, durations, byte sizes, dates, ranges and comparison
 * operators. Boolean combinations at both the field level and the value level are folded left to
 * right from the stack with pop(1) and pop().
 */
package driven.search.parser;

import driven.search.Search;
import driven.search.SearchType;
import driven.search.SearchableField;
import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpNode;
import driven.search.ast.Inclusion;
import driven.search.ast.QueryNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.ast.UnaryOp;
import driven.search.ast.match.AbsoluteDateTimeRangeMatch;
import driven.search.ast.match.AliasedTermMatch;
import driven.search.ast.match.BooleanOpMatch;
import driven.search.ast.match.BytesMatch;
import driven.search.ast.match.DoubleNumberMatch;
import driven.search.ast.match.DurationMatch;
import driven.search.ast.match.Field;
import driven.search.ast.match.FieldNode;
import driven.search.ast.match.IDMatch;
import driven.search.ast.match.InstantDateTimeMatch;
import driven.search.ast.match.Match;
import driven.search.ast.match.NestedTermMatch;
import driven.search.ast.match.OffsetDateTimeMatch;
import driven.search.ast.match.OffsetDateTimeRangeMatch;
import driven.search.ast.match.OrdinalDateTimeMatch;
import driven.search.ast.match.OrdinalDateTimeRangeMatch;
import driven.search.ast.match.RangeMatch;
import driven.search.ast.match.RegExMatch;
import driven.search.ast.match.StringLiteralMatch;
import driven.search.ast.match.TermMatch;
import driven.search.ast.match.UnaryOpMatch;
import driven.search.ast.match.ValueMatch;
import driven.search.unit.ByteUnits;
import driven.search.unit.CalendarUnits;
import driven.search.unit.DurationUnits;
import driven.search.unit.RelativeDateUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parboiled.Rule;
import org.parboiled.annotations.Cached;
import org.parboiled.annotations.DontLabel;
import org.parboiled.annotations.SuppressNode;
import org.parboiled.support.StringVar;
import org.parboiled.support.Var;

/**
 * A search parser where all fields must be searched for by the given name: 'name: "..." OR description: "..."'
 * Field values can be terms, quoted literals, IDs, regular expressions wrapped by '/',
 * numbers, durations, byte sizes and date-times.
 */
@SuppressWarnings({"unchecked", "PublicInnerClass"})
public class SearchParser extends BaseSyntaxParser {

	// Rule methods read searchable fields and process levels from this object while the grammar is
	// being built.
	Search search = new Search();

	public SearchParser() {}
	// Fields, process levels and the unknown-field flag come from this object when the rule
	// methods run, so it must be fully set up before the grammar is built.
	public SearchParser(Search search){
		this.search = search;
	}


	// Optional process filters come first, then an optional boolean query, all inside one pair of
	// parentheses after the process type. SearchNodes refuses to start at a process keyword, so
	// text opening with a process level goes to the filter rule and not to the query. When
	// present, the query is the QueryNode left on the stack by BooleanSearchExpression. The root
	// node is pushed by the final action.
	public Rule SearchRoot() {
		Var<RootSearchNode> rootNode = new Var<RootSearchNode>();
		ListVar<SearchNode> filters = new ListVar<SearchNode>();
		// Built once so that the same rule instance reaches BooleanSearchExpression, whose @Cached
		// key is this argument.
		Rule searchNodes = SearchNodes();
		return Sequence(
			rootNode.set(new RootSearchNode()),
			ProcessType(),
			rootNode.get().setType(matchOrDefault(search.getProcessLevels().geDefaultProcessLevel())),
			COLON, LPAR,
				Optional(SearchFilterExpression(filters), rootNode.get().addSearchFilters(filters.getList())),
				Optional(BooleanSearchExpression(searchNodes), rootNode.get().setQueryNode((QueryNode) pop())),
			RPAR, push(rootNode.get())
		);
	}

	// Recurses on the same ListVar, so every filter lands in one list. Filters may be joined by
	// AND or simply written one after another.
	@Cached Rule SearchFilterExpression(ListVar<SearchNode> filters) {
		return Sequence(
			SearchFilter(filters),
			Optional(AND),
			Optional(SearchFilterExpression(filters))
		);
	}

	/** This is the process filter as compared to the search filtering */
	Rule SearchFilter(ListVar<SearchNode> filters) {
		// trim removes surrounding whitespace from the matched process keyword before it names the
		// SearchNode.
		Var<String> returnType = new Var<>();
		return Sequence(
			ProcessType(), returnType.set(match()),
			COLON, NestedSearchBoolean(SearchNodes()),
			filters.set(new SearchNode(returnType.get().trim(), (QueryNode) pop()))
		);
	}

	// @Cached gives the same rule instance for the same argument. That lets the recursion through
	// BooleanSearchExpression close instead of building rules endlessly.
	@Cached Rule NestedSearchBoolean(Rule rule) {
		return Sequence(
			LPAR,
			BooleanSearchExpression(rule),
			RPAR
		);
	}

	// Folds terms from left to right. For 'a and b or c' it pushes a, then b, and replaces both
	// with (a AND b). It then pushes c and replaces the pair with ((a AND b) OR c), so AND and OR
	// share one precedence. pop(1) takes the earlier operand and pop() the later one. op is reset
	// on each round, so two terms with no keyword between them get DEFAULT rather than the
	// previous operator.
	@Cached Rule BooleanSearchExpression(Rule terms) {
		Var<BooleanOp> op = new Var<BooleanOp>(BooleanOp.DEFAULT);
		return Sequence(
			Spacing(),
			FirstOf(terms, NestedSearchBoolean(terms)),
			ZeroOrMore(
				op.set(BooleanOp.DEFAULT),
				Optional(BooleanType(),op.set(BooleanOp.valueOf(match().trim().toUpperCase()))),
				FirstOf(terms, NestedSearchBoolean(terms)),
				push(new BooleanOpNode(op.get(), (QueryNode) pop(1), (QueryNode) pop()))
			),
			Spacing()
		);
	}

	Rule SearchNodes() {
		List<Rule> rules = new ArrayList<Rule>();
		// Fields are tried in the order getSearchableFields returns them, and the first whose rule
		// succeeds wins.
		for (SearchableField searchableField : search.getSearchableFields()) {
			rules.add(SearchableField(searchableField));
		}
		// Known field names are excluded below. A known field whose value fails its typed rule is
		// then not parsed again as a free-form field.
		if (search.allowUnknownFields()) rules.add(UnknownFieldExpression(search.getParsedFieldNames()));
		// TestNot(ProcessType()) keeps a process-level keyword from ever starting a field search.
		return Sequence(
			TestNot(ProcessType()),
			FirstOf(rules.toArray())
		);
	}

	@Cached
	Rule SearchableField(SearchableField searchableField) {
		Rule matchRule;
		// Precedence: a fixed value set with aliases, then a fixed value set, then the field's
		// SearchType. Length bounds only matter for ID types.
		if (searchableField.values != null && searchableField.aliases != null) {
			matchRule = AliasedTermMatch(searchableField.values, searchableField.aliases);
		} else if (searchableField.values != null) {
			matchRule = MustMatchOneOf(searchableField.values);
		} else {
			matchRule = TypeMatch(searchableField.searchType, searchableField.minLength, searchableField.maxLength);
		}

		if (searchableField.isNestedField) {
			return NestedMatch(searchableField, matchRule);
		} else {
			// Accepts 'field: value' or 'field: (v1 or v2)', trying the parenthesized form first.
			// FieldNode pairs the field with the Match the value rule pushed.
			return Sequence(
				Keyword(searchableField.fieldName),
				COLON,
				FirstOf(NestedBoolean(matchRule),
					matchRule),
				TestNot(':'), // Example of a problematic search: 'description: {Blank key}'
				push(new FieldNode(new Field(searchableField), (Match) pop()))
			);
		}
	}

	// For 'meta:owner:bob', OneOrMore takes 'owner:' as the path, colons included, and the value
	// rule then reads 'bob'. The first push wraps that value in a NestedTermMatch carrying the
	// path, and the second wraps the result in the FieldNode. Path segments use LetterOrDigit
	// only.
	public Rule NestedMatch(SearchableField searchableField, Rule rule) {
		Var<String> nestedField = new Var<String>();
		return Sequence(
			Keyword(searchableField.fieldName),
			COLON,
			OneOrMore(
				Sequence(OneOrMore(LetterOrDigit()), COLON)
			),
			nestedField.set(match()),
			FirstOf(
				NestedBoolean(rule),
				rule),
			push(new NestedTermMatch(nestedField.get(), (Match) pop())),
			push(new FieldNode(new Field(searchableField), (Match) pop()))
		);
	}

	// Maps a SearchType to its value rule. In the DateTime case each range form needs both bounds
	// of one kind, relative or instant. A range that mixes the two matches neither form, and the
	// single-value forms cannot start with a bracket.
	public Rule TypeMatch(SearchType searchType, Integer minLength, Integer maxLength) {
		switch (searchType) {
			case Term: return TermMatch();
			// minLength and maxLength are unboxed to int here, so both must be non-null for ID and
			// IDPartial fields.
			case ID: return IDMatch(minLength,maxLength);
			case IDPartial: return IDMatch(minLength,maxLength);
			case Literal: return StringLiteralMatch();
			case RegEx: return RegExMatch();
			case StringValue: return StringValueMatch();
			// FirstOf keeps the first alternative that succeeds, so range and unary forms go
			// before the bare number. Each alternative begins with a different token.
			case Numeric: return FirstOf(BoundedRange(NumberMatch()),
				UnaryExpression(NumberMatch()),
				NumberMatch());
			// Spacing after the value, as a quoted date ends at its closing quote.
			case DateTime: return Sequence(FirstOf(BoundedRange(RelativeDateTimeMatch()),
				BoundedRange(InstantDateTimeMatch()),
				RelativeDateTime(),
				AbsoluteDateTime()), Spacing());
			// The unit-bearing form must come first: NumberMatch alone would accept the "5" of
			// "5m" and leave "m" unparsed.
			case Duration: return FirstOf(DurationTypeMatch(),
				BoundedRange(NumberMatch()),
				UnaryExpression(NumberMatch()),
				NumberMatch());
			case Bytes: return FirstOf(BytesTypeMatch(),
				BoundedRange(NumberMatch()),
				UnaryExpression(NumberMatch()),
				NumberMatch());
			// Tries duration units, then byte units, then plain numbers, so a number followed by a
			// duration unit becomes a DurationMatch before byte units are considered.
			case NumberValue: return FirstOf(DurationTypeMatch(),
			BytesTypeMatch(),
			BoundedRange(NumberMatch()),
			UnaryExpression(NumberMatch()),
			NumberMatch());
		}
		// Any SearchType not handled above falls back to free-form string values.
		return StringValueMatch();
	}

	public Rule BytesTypeMatch() {
		return BoundedUnaryNumericTerm(ByteMatch());
	}

	Rule DurationTypeMatch() {
		return BoundedUnaryNumericTerm(DurationMatch());
	}

	Rule BoundedUnaryNumericTerm(Rule rule) {
		// Each bound may independently be a unit value or a bare number, e.g. "[5 to 10m]".
		return FirstOf(BoundedRange(FirstOf(rule, NumberMatch())),
			UnaryExpression(rule),
			rule);
	}

	// This single keyword list drives SearchRoot, SearchFilter and the TestNot guard in
	// SearchNodes.
	Rule ProcessType() {
		return FirstOfKeyword(search.getProcessLevels().getProcessLevels());
	}

	// Any word of letters, digits or underscores that is not a known field name becomes a field,
	// with a string value or a parenthesized boolean of string values. The Field is built from the
	// matched name alone.
	Rule UnknownFieldExpression(String[] searchableFieldNames) {
		Var<String> searchField =  new Var<String>();
		return Sequence(
			TestNot(FirstOfKeyword(searchableFieldNames)),
			OneOrMore(LetterOrDigit()),
			searchField.set(match()),
			COLON, FirstOf(NestedBoolean(StringValueMatch()),
				StringValueMatch()),
			push(new FieldNode(new Field(searchField.get()),(Match) pop()))
		);
	}

	// The opening bracket, '[' or '{', is looked up right away. The closing bracket's text is read
	// in the push action, where match() refers to the preceding FirstOf(RBRK, RWING). So in '[1 to
	// 5}' the left side comes from '[' and the right from '}'. The lower bound was pushed first,
	// so pop(1) yields it and pop() then yields the upper bound.
	Rule BoundedRange(Rule rule) {
		Var<Inclusion> lhs = new Var<Inclusion>();
		return Sequence(
			FirstOf(LBRK, LWING),
			lhs.set(Inclusion.lookup(match())),
			Sequence(rule, Spacing(), IgnoreCase("to"), Spacing(), rule),
			FirstOf(RBRK, RWING),
			push(new RangeMatch(lhs.get(), (Match) pop(1), (Match) pop(), Inclusion.lookup(match())))
		);
	}

	// A quoted literal, or else a single item read by NotListItem and pushed as a TermMatch.
	Rule StringItemMatch() {
		return FirstOf(StringLiteralMatch(),
			SingleItemMatch());
	}

	// An opening quote selects the literal form and an opening slash the regex form. Anything else
	// falls through to a bare term.
	Rule StringValueMatch() {
		return FirstOf(StringLiteralMatch(),
			RegExMatch(),
			TermMatch());
	}

	Rule SingleItemMatch() {
		StringVar term = new StringVar();
		return Sequence(
			NotListItem(term),
			push(new TermMatch(term.get()))
		);
	}

	// The value must be one of the fixed terms, tried in array order. The trimmed matched term and
	// the whole alias map go into the node.
	Rule AliasedTermMatch(String[] terms, Map<String,String[]> aliases) {
		return Sequence(
			FirstOfKeyword(terms),
			push(new AliasedTermMatch(match().trim(),aliases))
		);
	}

	Rule MustMatchOneOf(String[] terms) {
		return Sequence(
			FirstOfKeyword(terms),
			push(new TermMatch(match().trim()))
		);
	}

	// Term fills the StringVar as it matches, and the following action reads it to build the node.
	// IDMatch, StringLiteralMatch and RegExMatch follow the same pattern.
	Rule TermMatch() {
		StringVar term = new StringVar();
		return Sequence(Term(term), push(new TermMatch(term.get())));
	}

	Rule IDMatch(int min, int max) {
		StringVar term = new StringVar();
		return Sequence(ID(term,min,max), push(new IDMatch(term.get())));
	}

	Rule StringLiteralMatch() {
		StringVar term = new StringVar();
		return Sequence(StringLiteral(term), push(new StringLiteralMatch(term.get())));
	}

	Rule RegExMatch() {
		StringVar term = new StringVar();
		return Sequence(RegEx(term), push(new RegExMatch(term.get())));
	}

	// Keeps the number as source text, e.g. '-1,234.5', for DoubleNumberMatch. It then skips
	// trailing whitespace so a following 'to' or ')' can match.
	Rule NumberMatch() {
		return Sequence(
			DoubleNumber(),
			push(new DoubleNumberMatch(match())),
			Spacing()
		);
	}

	// Pushes the whole list text, e.g. '1,2.5,-3', as a single ValueMatch.
	Rule NumberListMatch() {
		return Sequence(
			DoubleNumberList(),
			push(new ValueMatch(match())),
			Spacing()
		);
	}

	// Number and unit are saved into separate StringVars because match() only covers the rule just
	// before each action. The unit text is trimmed.
	Rule ByteMatch() {
		StringVar number = new StringVar();
		StringVar units = new StringVar();
		return Sequence(
			DoubleNumber(),
			number.set(match()),
			ByteUnits(),
			units.set(match().trim()),
			push(new BytesMatch(number.get(), units.get()))
		);
	}

	Rule ByteUnits() {
		return FirstOfKeyword(ByteUnits.values());
	}

	// Same capture as ByteMatch with duration units, followed by trailing spacing.
	Rule DurationMatch() {
		StringVar number = new StringVar();
		StringVar units = new StringVar();
		return Sequence(
			DoubleNumber(),
			number.set(match()),
			DurationUnits(),
			units.set(match().trim()),
			push(new DurationMatch(number.get(), units.get())),
			Spacing()
		);
	}

	Rule DurationUnits() {
		return FirstOfKeyword(DurationUnits.values());
	}

	// Reads an optional comparison operator, which stays NONE when absent, then a date in any
	// known pattern, trying the quoted form first. pattern records which DateTimeParser matched so
	// the node can interpret value with it.
	Rule AbsoluteDateTime() {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		StringVar value = new StringVar();
		Var<DateTimeFormats.DateTimeParser> pattern = new Var<DateTimeFormats.DateTimeParser>();
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			Sequence(
				FirstOf(LiteralRule(DateTimeFormats(pattern, value)),
					DateTimeFormats(pattern, value)),
				push(new AbsoluteDateTimeRangeMatch(op.get(), value.get(), pattern.get()))
			));
	}

	// The operator-free form used for range bounds. Quoted and bare dates are accepted as in
	// AbsoluteDateTime.
	Rule InstantDateTimeMatch() {
		StringVar value = new StringVar();
		Var<DateTimeFormats.DateTimeParser> pattern = new Var<DateTimeFormats.DateTimeParser>();
		return Sequence(
			FirstOf(LiteralRule(DateTimeFormats(pattern, value)),
				DateTimeFormats(pattern, value)),
			push(new InstantDateTimeMatch(value.get(), pattern.get())),
			Spacing()
		);
	}

	// @Cached on the var pair means each caller's vars get one rule built from all the patterns.
	@Cached
	Rule DateTimeFormats(Var<DateTimeFormats.DateTimeParser> parserVar, StringVar valueVar) {
		List<Rule> formatRules = new ArrayList<Rule>();
		for (Map.Entry<String,DateTimeFormats.DateTimeParser> entry : DateTimeFormats.getPatternMap().entrySet()) {
			formatRules.add(FormatRule(entry.getValue(), valueVar, parserVar));
		}
		// The first pattern that matches, in the map's iteration order, sets both vars.
		return FirstOf(formatRules.toArray());
	}

	// parsePattern splits the pattern into Symbol objects and other elements. Symbols become
	// character rules labelled with their format, and the other elements are turned into matchers
	// by toRule. @DontLabel keeps the explicit pattern label applied below.
	@DontLabel
	@Cached
	Rule FormatRule(DateTimeFormats.DateTimeParser parser, StringVar valueVar, Var<DateTimeFormats.DateTimeParser> parserVar) {
		List<Rule> sequence = new ArrayList<Rule>();
		List<Object> parse = DateTimeFormats.parsePattern(parser.getPattern());
		for (Object symbol : parse) {
			if (symbol instanceof DateTimeFormats.Symbol) {
				sequence.add(DateTimeSymbol((DateTimeFormats.Symbol) symbol).label(((DateTimeFormats.Symbol) symbol).getSymbolFormat()));
			}
			else
				sequence.add(toRule(symbol));
		}
		// valueVar receives the full text matched by the pattern. The pattern label names the rule
		// in parse errors.
		return Sequence(Sequence(sequence.toArray()),
			valueVar.set(match()), parserVar.set(parser), Spacing()).label(parser.getPattern());
	}

	// The default branch throws while rules are being built, so an unsupported symbol type fails
	// when the grammar is created, not during a parse.
	@DontLabel
	Rule DateTimeSymbol(DateTimeFormats.Symbol symbol) {
		switch (symbol.getCharType()) {
			case text:
				// A length of -1 means any number of letters, at least one.
				if (symbol.length == -1) return OneOrMore(Letter());
				return Length(symbol, Letter());
			case digit:
				if (symbol.length == -1) return OneOrMore(Digit());
				return Length(symbol, Digit());
			case time_digits:
				// A literal 'Z' is tried before the digits, so a zone can be written as "Z"
				// instead of an offset.
				return FirstOf('Z', Length(symbol, TimeDigit()));
			case literal: return FirstOf(IgnoreCase(symbol.literals));
			default: throw new IllegalStateException("unsupported char type: " + symbol.getCharType()
				+ " for: " + symbol.getSymbolFormat());
		}
	}

	Rule Length(DateTimeFormats.Symbol symbol, Rule rule) {
		// A positive length must match exactly that many times, e.g. four digits for a length of
		// 4.
		if (symbol.length > 0) return NTimes(symbol.length,rule);
		else {
			// A negative length -n means one up to n occurrences. For -3 this builds
			// Sequence(rule, Optional(rule, Optional(rule))), so 1 to 3 matches. Zero and -1 give
			// Optional(rule), so 0 or 1 matches.
			int iterations = symbol.length + 1;
			Rule result = Optional(rule);
			for (int i = iterations; i < 0; i++) {
				if (i == -1) result = Sequence(rule, result);
				else result = Optional(rule, result);
			}
			return result;
		}
	}

	/** Relative date-time expressions, each optionally preceded by a unary operator */
	Rule RelativeDateTime() {
		// now, today and yesterday may be bare or quoted. The this/last/ago forms require double
		// quotes.
		return FirstOf(UnaryTerm(RelativeDateUnits.now),
			UnaryTerm(RelativeDateUnits.today),
			UnaryTerm(RelativeDateUnits.yesterday),
			UnaryThisTerm(),
			UnaryLastUnitSymbol(CalendarUnits.months),
			UnaryLastUnitSymbol(CalendarUnits.days),
			UnaryLastTerm(),
			UnaryAgoTerm()
		);
	}

	// For '>= "this <unit>"' this pushes an OffsetDateTimeRangeMatch with offset 0. The unit text
	// is lowercased before CalendarUnits.valueOf.
	Rule UnaryThisTerm() {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		StringVar unit = new StringVar();
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			Sequence(
				LiteralKeyword("this", FirstOfKeyword(CalendarUnits.values()), unit),
				push(new OffsetDateTimeRangeMatch(op.get(),"this", CalendarUnits.valueOf(unit.get().toLowerCase()),0))
			)
		);
	}

	Rule UnaryLastTerm() {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		// With no number given, "last month" gives offset -1. "last 3 days" gives -3.
		IntegerVar ordinal = new IntegerVar(1);
		StringVar unit = new StringVar();
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			Sequence(
				LiteralKeyword("last", ordinal, FirstOfKeyword(CalendarUnits.values()), unit),
				push(new OffsetDateTimeRangeMatch(op.get(),"last", CalendarUnits.valueOf(unit.get().toLowerCase()),  -1 * ordinal.get()))
			)
		);
	}

	// '"3 <unit> ago"' gives offset -3, and '"<unit> ago"' keeps the preset 1 and gives -1.
	Rule UnaryAgoTerm() {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		IntegerVar ordinal = new IntegerVar(1);
		StringVar unit = new StringVar();
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			Sequence(
				LiteralKeyword(ordinal, FirstOfKeyword(CalendarUnits.values()), unit,"ago"),
				push(new OffsetDateTimeRangeMatch(op.get(),"ago", CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * ordinal.get()))
			)
		);
	}

	// Keeps the matched symbol text as it is, together with the fixed unit. These forms and
	// UnaryLastTerm all open with '"last'. FirstOf backtracks on failure, so the symbol forms get
	// the first try.
	Rule UnaryLastUnitSymbol(CalendarUnits unit) {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		StringVar value = new StringVar();
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			Sequence(
				LiteralKeyword("last", FirstOfKeyword(unit.getSymbols()), value),
				push(new OrdinalDateTimeRangeMatch(op.get(),value.get(),unit))
			)
		);
	}

	// The op Var is handed to RelativeDateTimeTerm so that its action reads the operator set here.
	Rule UnaryTerm(RelativeDateUnits dateUnit) {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		return Sequence(
			Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
			RelativeDateTimeTerm(op, dateUnit)
		);
	}


	// Offers the same relative forms as RelativeDateTime, but with no comparison operator. Each
	// form pushes a point match, either OffsetDateTimeMatch or OrdinalDateTimeMatch, rather than a
	// range match, and BoundedRange uses these as bounds.
	Rule RelativeDateTimeMatch() {
		return Sequence(
			FirstOf(RelativeDate(RelativeDateUnits.now),
				RelativeDate(RelativeDateUnits.yesterday),
				RelativeDate(RelativeDateUnits.today),
				RelativeThisTerm(),
				RelativeLastUnitSymbol(CalendarUnits.months),
				RelativeLastUnitSymbol(CalendarUnits.days),
				RelativeLastTerm(),
				RelativeAgoTerm()),
			Spacing()
		);
	}

	// The enum constant's name is the keyword, written bare or in double quotes.
	Rule RelativeDate(RelativeDateUnits unit) {
		return Sequence(
			LiteralKeyword(unit.name()),
			push(new OffsetDateTimeMatch(unit))
		);
	}

	Rule RelativeThisTerm() {
		StringVar unit = new StringVar();
		return Sequence(
			LiteralKeyword("this", FirstOfKeyword(CalendarUnits.values()), unit),
			push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), 0))
		);
	}

	Rule RelativeLastUnitSymbol(CalendarUnits unit) {
		StringVar value = new StringVar();
		return Sequence(
			LiteralKeyword("last", FirstOfKeyword(unit.getSymbols()), value),
			push(new OrdinalDateTimeMatch(unit, value.get()))
		);
	}

	// '"last 2 <unit>"' gives offset -2, and with no number the preset 1 gives -1. RelativeAgoTerm
	// derives its offset the same way.
	Rule RelativeLastTerm() {
		IntegerVar offset = new IntegerVar(1);
		StringVar unit = new StringVar();
		return Sequence(
			LiteralKeyword("last", offset, FirstOfKeyword(CalendarUnits.values()), unit),
			push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * offset.get()))
		);
	}

	Rule RelativeAgoTerm() {
		IntegerVar offset = new IntegerVar(1);
		StringVar unit = new StringVar();
		return Sequence(
			LiteralKeyword(offset, FirstOfKeyword(CalendarUnits.values()), unit,"ago"),
			push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * offset.get()))
		);
	}

	Rule RelativeDateTimeTerm(Var<UnaryOp> op, RelativeDateUnits dateUnit) {
		return Sequence(
			LiteralKeyword(dateUnit.name()),
			push(new OffsetDateTimeRangeMatch(op.get(), dateUnit))
		);
	}

	// Parses value lists such as 'status: (open or closed)'. @Cached lets the mutual recursion
	// with BooleanExpression close on the same rule argument.
	@Cached
	Rule NestedBoolean(Rule rule) {
		return Sequence(
			LPAR,
			BooleanExpression(rule),
			RPAR
		);
	}

	// Same left-nesting and operator reset as BooleanSearchExpression, but it builds
	// value-level BooleanOpMatch nodes.
	@Cached
	Rule BooleanExpression(Rule rule) {
		Var<BooleanOp> op = new Var<BooleanOp>(BooleanOp.DEFAULT);
		return Sequence(
			FirstOf(rule, NestedBoolean(rule)),
			ZeroOrMore(
				op.set(BooleanOp.DEFAULT),
				Optional(BooleanType(), op.set(BooleanOp.valueOf(match().trim().toUpperCase()))),
				FirstOf(rule, NestedBoolean(rule)),
				push(new BooleanOpMatch(op.get(), (Match) pop(1), (Match) pop()))
			)
		);
	}

	// Unlike the Optional operator in the date rules, the operator is required here. For '>= 5'
	// the number is pushed first and then wrapped as a UnaryOpMatch carrying the looked-up
	// operator.
	@Cached
	Rule UnaryExpression(Rule terms) {
		Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
		return Sequence(
			UnaryType(), op.set(UnaryOp.lookup(match())),
			terms,
			push(new UnaryOpMatch(op.get(),(Match) pop()))
		);
	}

	@SuppressNode @DontLabel
	Rule LiteralRule(Rule rule) {return Sequence('"', Spacing(), rule, Spacing(), '"');}

	@SuppressNode @DontLabel
	Rule LiteralKeyword(String lhs, Rule rhs, StringVar unit) {
		// unit captures only the rhs text, because match() refers to the rule just before the
		// action.
		return Sequence('"', IgnoreCase(lhs), Spacing(), rhs, unit.set(match().trim()), '"');
	}

	@SuppressNode @DontLabel
	Rule LiteralKeyword(String lhs, IntegerVar ordinal, Rule rhs, StringVar unit) {
		// Matches e.g. '"last 3 <unit>"'. The number is optional, so ordinal keeps its preset
		// value when it is absent.
		return Sequence('"', IgnoreCase(lhs), Spacing(),
			Optional(DoubleNumber(),ordinal.set(match()),Spacing()),
			rhs, unit.set(match().trim()), '"');
	}

	@SuppressNode @DontLabel
	Rule LiteralKeyword(IntegerVar ordinal,Rule lhs, StringVar unit, String rhs) {
		// Matches e.g. '"3 <unit> ago"', with the number optional before the unit.
		return Sequence('"',
			Optional(DoubleNumber(),ordinal.set(match())),
			Spacing(), lhs, unit.set(match().trim()), Spacing(), IgnoreCase(rhs), '"');
	}

	@SuppressNode @DontLabel
	Rule LiteralKeyword(String string) {
		// The quoted form is tried first, then the bare keyword.
		return FirstOf(Sequence('"', IgnoreCase(string), '"'), Keyword(string));
	}

	@SuppressNode @DontLabel
	Rule Keyword(String keyword) {return Terminal(keyword, LetterOrDigit());}

	@SuppressNode @DontLabel
	Rule LetterOrDigit() {
		// Only ASCII letters, digits and underscore are accepted, so unknown field names and
		// nested path segments cannot contain '-' or non-ASCII letters.
		return FirstOf(
			CharRange('a', 'z'),
			CharRange('A', 'Z'),
			CharRange('0', '9'),
			'_'
		);
	}

	@SuppressNode @DontLabel
	Rule DoubleNumber() {
		// Commas are accepted as digit grouping, e.g. "-1,234.5". A fraction needs at least one
		// digit after '.'.
		return Sequence(
			Optional(Ch('-')),
			OneOrMore(FirstOf(Digit(),',')),
			Optional(Ch('.'), OneOrMore(Digit()))
		);
	}

	@SuppressNode @DontLabel
	Rule DoubleNumberList() {
		// Each number may be followed by a comma, so "1,2.5,-3" matches as one list.
		return OneOrMore(Sequence(
			Optional(Ch('-')),
			OneOrMore(Digit()),
			Optional(Ch('.'), OneOrMore(Digit())),
			Optional(Ch(','))
		));
	}

	// Built once as fields and shared by SearchFilterExpression and BooleanType. The matched text
	// is upper-cased before BooleanOp.valueOf.
	public final Rule AND = Keyword("and");
	public final Rule OR = Keyword("or");

	Rule BooleanType() {
		return FirstOf( AND, OR);
	}

	Rule UnaryType() {
		// FirstOf keeps the first match, so an operator that is a prefix of a later one would
		// shadow it. Here GE is placed before GT and LE before LT.
		return FirstOf(EQU, GE, GT, LE, LT, NOTEQUAL);
	}

	Rule StringLiteral(StringVar term) {
		// term holds the raw text between the quotes, with escapes left undecoded, and "" gives an
		// empty term. A raw line break or an unescaped quote ends the body. suppressSubnodes keeps
		// the per-character nodes out of the parse tree.
		return Sequence(
			'"', ZeroOrMore(
				FirstOf(Escape(),
					Sequence(TestNot(AnyOf("\r\n\"\\")), ANY))
			).suppressSubnodes(),
			term.set(match()), '"', Spacing()
		);
	}

	Rule RegEx(StringVar term) {
		// At least one character is required, so '//' is not a regex. A slash inside must be
		// escaped, and term keeps the raw text between the slashes.
		return Sequence(
			'/', OneOrMore(FirstOf(Escape('/'),
				Sequence(TestNot(AnyOf("\r\n\"\\/")), ANY))).suppressSubnodes(),
			term.set(match()),
			'/', Spacing()
		);
	}

	@Cached
	Rule Escape(Object rule) {
		// Adds one extra escapable character, such as '/' for RegEx, to the standard escapes.
		// @Cached because the rule depends on its argument.
		return Sequence(
			'\\', FirstOf(AnyOf("btnfr\"'\\"), rule, OctalEscape(), UnicodeEscape())
		);
	}

	Rule Escape() {
		return Sequence(
			'\\',
			FirstOf(
				AnyOf("btnfr\"'\\"),
				OctalEscape(),
				UnicodeEscape()
			)
		);
	}

	Rule OctalEscape() {
		// The longest form is tried first. A three-digit escape must start with 0 to 3, so the
		// highest value is \377.
		return FirstOf(
			Sequence(CharRange('0', '3'), CharRange('0', '7'), CharRange('0', '7')),
			Sequence(CharRange('0', '7'), CharRange('0', '7')),
			CharRange('0', '7')
		);
	}

	Rule UnicodeEscape() {
		// Repeated 'u' is accepted, as in Java source escapes.
		return Sequence(OneOrMore('u'), HexDigit(), HexDigit(), HexDigit(), HexDigit());
	}

	Rule FirstOfKeyword(Object[] terms) {
		List<Rule> rules = new ArrayList<Rule>();
		for (Object level : terms) {
			rules.add(Keyword(level.toString()));
		}
		// Terms are tried in array order, and the first keyword that matches wins.
		return FirstOf(rules.toArray(new Rule[rules.size()]));
	}
}
