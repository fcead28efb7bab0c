/*
 * Parses search query text into a tree of search nodes, using the parboiled PEG library. Rules
 * push the values they build onto parboiled's value stack, and combining rules pop their operands
 * from it. SearchRoot is the entry point: a process level, a colon, and a parenthesised body
 * holding optional filters and an optional boolean query. Which fields, value types, process
 * levels and aliases are accepted comes from the shared search configuration. Because rules are
 * built from it when the grammar is constructed, changing that configuration affects only grammars
 * built afterwards.
 */
package driven.search.parser;

import driven.search.Search;
import driven.search.SearchType;
import driven.search.ast.AbsoluteDateTimeRangeMatch;
import driven.search.ast.AliasedTermMatch;
import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpMatch;
import driven.search.ast.BooleanOpNode;
import driven.search.ast.BytesMatch;
import driven.search.ast.DoubleNumberMatch;
import driven.search.ast.DurationMatch;
import driven.search.ast.Field;
import driven.search.ast.FieldNode;
import driven.search.ast.IDMatch;
import driven.search.ast.Inclusion;
import driven.search.ast.InstantDateTimeMatch;
import driven.search.ast.Match;
import driven.search.ast.OffsetDateTimeMatch;
import driven.search.ast.OffsetDateTimeRangeMatch;
import driven.search.ast.OrdinalDateTimeMatch;
import driven.search.ast.OrdinalDateTimeRangeMatch;
import driven.search.ast.QueryNode;
import driven.search.ast.RangeMatch;
import driven.search.ast.RegExMatch;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.ast.StringLiteralMatch;
import driven.search.ast.TermMatch;
import driven.search.ast.UnaryOp;
import driven.search.ast.UnaryOpMatch;
import driven.search.parser.DateTimeFormats.DateTimeParser;
import driven.search.parser.DateTimeFormats.Symbol;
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

public class SearchParser extends BaseSyntaxParser {

  /**
   * Configuration consulted by every rule method when it builds its rule; the no-argument
   * constructor keeps this default instance.
   */
  Search search = new Search();

  public SearchParser() {
  }

  public SearchParser(final Search search) {
    this.search = search;
  }

  /**
   * Builds a RootSearchNode whose type is the text matched by ProcessType, or the configured
   * default level when that match is empty. The filter list goes into the node, then the QueryNode
   * left on the stack by the boolean expression; the finished root is pushed last, so it is the
   * only value the rule leaves behind.
   */
  public Rule SearchRoot() {
    Var<RootSearchNode> rootNode = new Var<RootSearchNode>(new RootSearchNode());
    ListVar<SearchNode> filters = new ListVar<>();
    Rule searchNodes = SearchNodes();

    return Sequence(
        ProcessType(),
        rootNode.get().setType(matchOrDefault(search.getProcessLevels().geDefaultProcessLevel())),
        COLON,
        LPAR,
        Optional(SearchFilterExpression(filters),
            rootNode.get().addSearchFilters(filters.getList())),
        Optional(BooleanSearchExpression(searchNodes), rootNode.get().setQueryNode((QueryNode) pop())),
        RPAR,
        push(rootNode.get())
    );
  }

  /**
   * Matches one or more filters, optionally joined by the keyword "and". It calls itself for the
   * rest of the list, and the cache hands back the same rule instance for these arguments instead
   * of building it again without end.
   */
  @Cached
  Rule SearchFilterExpression(ListVar<SearchNode> filters) {
    return Sequence(
        SearchFilter(filters),
        Optional(AND),
        Optional(SearchFilterExpression(filters)));
  }

  /**
   * A filter is a process level, a colon and a parenthesised boolean of field terms. Its QueryNode
   * is popped and paired with the level text, trimmed of surrounding whitespace.
   */
  Rule SearchFilter(final ListVar<SearchNode> filters) {
    Var<String> returnType = new Var<>();
    return Sequence(
        ProcessType(),
        returnType.set(match()),
        COLON,
        NestedSearchBoolean(SearchNodes()),
        filters.set(new SearchNode(returnType.get().trim(), (QueryNode) pop())));
  }

  @Cached
  Rule NestedSearchBoolean(Rule terms) {
    return Sequence(LPAR, BooleanSearchExpression(terms), RPAR);
  }

  /**
   * Combines terms left to right: "a:1 or b:2 c:3" yields BooleanOpNode(DEFAULT, BooleanOpNode(OR,
   * a, b), c). pop(1) takes the older value, the left operand, before pop() takes the right one.
   */
  @Cached
  Rule BooleanSearchExpression(Rule terms) {
    Var<BooleanOp> op = new Var<BooleanOp>(BooleanOp.DEFAULT);

    return Sequence(
        FirstOf(terms, NestedSearchBoolean(terms)),
        ZeroOrMore(
            op.set(BooleanOp.DEFAULT),
            Optional(BooleanType(), op.set(BooleanOp.valueOf(match().trim().toUpperCase()))),
            FirstOf(terms, NestedSearchBoolean(terms)),
            push(new BooleanOpNode(op.get(), (QueryNode) pop(1), (QueryNode) pop()))));
  }

  /**
   * One alternative per configured field, tried in configuration order, with the unknown-field
   * rule last so configured fields take precedence.
   */
  Rule SearchNodes() {
    List<Rule> rules = new ArrayList<>();

    for (Search.SearchableField searchableField : search.getSearchableFields()) {
      rules.add(SearchableField(searchableField));
    }
    if (search.allowUnknownFields()) {
      rules.add(UnknownFieldExpression(search.getSearchableFieldNames()).suppressNode());
    }

    // TestNot keeps a process-level keyword from being read as a field name, so a nested filter is
    // not mistaken for a field term.
    return Sequence(TestNot(ProcessType()), FirstOf(rules.toArray()));
  }

  /**
   * Picks the value rule: listed values with aliases, listed values alone, or a parser chosen by
   * the field's type. The parenthesised form is tried first and builds a boolean of values; either
   * way the Match is wrapped in a FieldNode that carries the field's case setting.
   */
  @Cached
  Rule SearchableField(final Search.SearchableField searchableField) {

    Rule matchRule;

    if (searchableField.values != null && searchableField.aliases != null) {
      matchRule = AliasedTermMatch(searchableField.values, searchableField.aliases);
    } else if (searchableField.values != null) {
      matchRule = MustMatchOneOf(searchableField.values);
    } else {
      matchRule = TypeMatch(searchableField.searchType, searchableField.minLength, searchableField.maxLength);
    }
    return Sequence(
        Keyword(searchableField.fieldName),
        COLON,
        FirstOf(NestedBoolean(matchRule), matchRule),
        push(new FieldNode(new Field(searchableField.fieldName, searchableField.searchCase), (Match) pop())));
  }

  /**
   * ID and IDPartial share the same ID rule. The Integer bounds are unboxed for it, so both must
   * be non-null for those types.
   */
  public Rule TypeMatch(final SearchType searchType, final Integer minLength, final Integer maxLength) {

    switch (searchType) {
      case Term:
        return TermMatch();
      case ID:
        return IDMatch(minLength, maxLength);
      case IDPartial:
        return IDMatch(minLength, maxLength);
      case Literal:
        return StringLiteralMatch();
      case RegEx:
        return RegExMatch();
      case StringValue:
        return StringValueMatch();
      case Numeric:
        // A range such as "[1 to 5]" is tried first, then an operator-prefixed number, then a bare
        // number.
        return FirstOf(BoundedRange(NumberMatch()),
            UnaryExpression(NumberMatch()),
            NumberMatch());
      case DateTime:
        // Range forms come before single values: relative endpoints first, then absolute ones. A
        // single value is a relative expression or an absolute date that may carry an operator.
        return FirstOf(BoundedRange(RelativeDateTimeMatch()),
            BoundedRange(InstantDateTimeMatch()),
            RelativeDateTime(), AbsoluteDateTime());
      case Duration:
        return BoundedUnaryTerm(DurationMatch());
      case Bytes:
        return BoundedUnaryTerm(ByteMatch());
      default:
        return StringValueMatch();
    }
  }

  /**
   * Same three-way order as the numeric case, applied to any value rule.
   */
  Rule BoundedUnaryTerm(Rule rule) {
    return FirstOf(BoundedRange(rule),
        UnaryExpression(rule),
        rule);
  }

  Rule ProcessType() {
    return FirstOfKeyword(search.getProcessLevels().getProcessLevels());
  }

  /**
   * Accepts any string-value form for the given field name, either bare or as a parenthesised
   * boolean of values.
   */
  @Cached
  Rule FieldExpression(String searchField) {
    FieldNode node = new FieldNode(new Field(searchField));

    return Sequence(
        Keyword(searchField),
        COLON,
        FirstOf(NestedBoolean(StringValueMatch()), StringValueMatch()),
        push(node.setMatch((Match) pop()))
    );
  }

  /**
   * Used only when unknown fields are allowed. Configured names are rejected here, so a known
   * field whose typed value fails to parse does not fall back to plain string matching.
   */
  Rule UnknownFieldExpression(final String[] searchableFieldNames) {
    Var<String> searchField = new Var<>();

    return Sequence(
        TestNot(FirstOfKeyword(searchableFieldNames)),
        OneOrMore(LetterOrDigit()),
        searchField.set(match()),
        COLON,
        FirstOf(NestedBoolean(StringValueMatch()), StringValueMatch()),
        push(new FieldNode(new Field(searchField.get()), (Match) pop())));
  }

  /**
   * The opening bracket's text sets the lower Inclusion, and the closing bracket's text, read by
   * the final match(), sets the upper one. Mixed forms such as "[1 to 5}" are accepted. "to" is
   * matched case-insensitively.
   */
  Rule BoundedRange(Rule rule) {
    Var<Inclusion> lhs = new Var<>();

    return Sequence(
        FirstOf(LBRK, LWING),
        lhs.set(Inclusion.lookup(match())),
        Sequence(
            rule,
            Spacing(),
            IgnoreCase("to"),
            Spacing(),
            rule),
        FirstOf(RBRK, RWING),
        push(new RangeMatch(lhs.get(), (Match) pop(1), (Match) pop(), Inclusion.lookup(match()))));
  }

  /**
   * Quoted literal first, then /regex/, then a bare term; the first alternative that succeeds
   * wins.
   */
  Rule StringValueMatch() {
    return FirstOf(
        StringLiteralMatch(),
        RegExMatch(),
        TermMatch()
    );
  }

  /**
   * The value must be one of the listed keywords; the alias map travels with the match instead of
   * being resolved here.
   */
  Rule AliasedTermMatch(final String[] terms, final Map<String, String[]> aliases) {
    return Sequence(FirstOfKeyword(terms), push(new AliasedTermMatch(match().trim(), aliases)));
  }

  Rule MustMatchOneOf(final String[] terms) {
    return Sequence(FirstOfKeyword(terms), push(new TermMatch(match().trim())));
  }

  Rule TermMatch() {
    StringVar term = new StringVar();

    return Sequence(Term(term), push(new TermMatch(term.get())));
  }

  Rule IDMatch(final int min, final int max) {
    StringVar term = new StringVar();

    return Sequence(ID(term, min, max), push(new IDMatch(term.get())));
  }

  Rule StringLiteralMatch() {
    StringVar term = new StringVar();

    return Sequence(StringLiteral(term), push(new StringLiteralMatch(term.get())));
  }

  Rule RegExMatch() {
    StringVar term = new StringVar();

    return Sequence(RegEx(term), push(new RegExMatch(term.get())));
  }

  /**
   * The number is kept as its matched text; conversion is left to DoubleNumberMatch.
   */
  Rule NumberMatch() {
    return Sequence(DoubleNumber(), push(new DoubleNumberMatch(match())));
  }

  /**
   * A number with an optional unit keyword taken from ByteUnits. Without a unit, units keeps its
   * initial value.
   */
  Rule ByteMatch() {
    StringVar number = new StringVar();
    StringVar units = new StringVar();

    return Sequence(DoubleNumber(),
        number.set(match()),
        Optional(ByteUnits(), units.set(match().trim())),
        push(new BytesMatch(number.get(), units.get())));
  }

  Rule ByteUnits() {
    return FirstOfKeyword(ByteUnits.values());
  }

  /**
   * Like ByteMatch, but with DurationUnits and trailing spacing consumed.
   */
  Rule DurationMatch() {
    StringVar number = new StringVar();
    StringVar units = new StringVar();

    return Sequence(DoubleNumber(),
        number.set(match()),
        Optional(DurationUnits(), units.set(match().trim())),
        push(new DurationMatch(number.get(), units.get())),
        Spacing());
  }

  Rule DurationUnits() {
    return FirstOfKeyword(DurationUnits.values());
  }

  /**
   * An optional comparison operator, then a date in one of the configured patterns, quoted or
   * bare. The quoted form is tried first because its opening quote would not match a pattern.
   */
  Rule AbsoluteDateTime() {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
    StringVar value = new StringVar();
    Var<DateTimeParser> pattern = new Var<>();

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        Sequence(
            FirstOf(
                LiteralRule(DateTimeFormats(pattern, value)),
                DateTimeFormats(pattern, value)
            ),
            push(new AbsoluteDateTimeRangeMatch(op.get(), value.get(), pattern.get()))
        )
    );
  }

  /**
   * A bare or quoted absolute date used as a range endpoint; no operator is allowed here, and the
   * trailing spacing lets "to" follow.
   */
  Rule InstantDateTimeMatch() {
    StringVar value = new StringVar();
    Var<DateTimeParser> pattern = new Var<>();

    return Sequence(
        FirstOf(
            LiteralRule(DateTimeFormats(pattern, value)),
            DateTimeFormats(pattern, value)
        ),
        push(new InstantDateTimeMatch(value.get(), pattern.get(), 0)),
        Spacing());
  }

  /**
   * One alternative per configured pattern, in the map's iteration order. A PEG choice commits to
   * the first pattern that matches, so that order decides between patterns that share a prefix.
   */
  @Cached
  Rule DateTimeFormats(Var<DateTimeParser> parserVar, StringVar valueVar) {
    List<Rule> formatRules = new ArrayList<>();

    for (Map.Entry<String, DateTimeParser> entry : DateTimeFormats.getPatternMap().entrySet()) {
      formatRules.add(FormatRule(entry.getValue(), valueVar, parserVar));
    }
    return FirstOf(formatRules.toArray());
  }

  /**
   * Turns a pattern into a sequence: Symbol parts become character-class rules, and the remaining
   * parts are converted by toRule. Only after the whole sequence matches are the matched text and
   * the parser that recognised it stored. The pattern serves as the rule's label.
   */
  @Cached
  @DontLabel
  Rule FormatRule(DateTimeParser parser, StringVar valueVar, Var<DateTimeParser> parserVar) {
    List<Rule> sequence = new ArrayList<>();
    List<Object> parse = DateTimeFormats.parsePattern(parser.getPattern());

    for (Object symbol : parse) {
      if (symbol instanceof Symbol) {
        sequence.add(DateTimeSymbol((Symbol) symbol).label(((Symbol) symbol).getSymbolFormat()));
      } else {
        sequence.add(toRule(symbol));
      }
    }
    return Sequence(
        Sequence(
            sequence.toArray()
        ),
        valueVar.set(match()),
        parserVar.set(parser),
        Spacing()
    ).label(parser.getPattern());
  }

  /**
   * Runs while the grammar is being built, so an unsupported character type throws then, not while
   * input is parsed. A length of -1 for text or digits means one or more characters.
   */
  @DontLabel
  Rule DateTimeSymbol(final Symbol symbol) {

    switch (symbol.getCharType()) {
      case text:
        if (symbol.length == -1) {
          return OneOrMore(Letter());
        }
        return Length(symbol, Letter());
      case digit:
        if (symbol.length == -1) {
          return OneOrMore(Digit());
        }
        return Length(symbol, Digit());
      case time_digits:
        // A literal Z is accepted in place of the digit run.
        return FirstOf(
            'Z',
            Length(symbol, TimeDigit())
        );
      case literal:
        return FirstOf(
            IgnoreCase(symbol.literals));
      default:
        throw new IllegalStateException("unsupported char type: " + symbol.getCharType() + " for: " + symbol.getSymbolFormat());

    }
  }

  /**
   * A positive length means exactly that many. Otherwise, tracing the loop: 0 or -1 gives
   * Optional(rule), zero or one; -2 gives Sequence(rule, Optional(rule)), one or two; -3 gives one
   * to three.
   */
  Rule Length(final Symbol symbol, final Rule rule) {
    if (symbol.length > 0) {
      return NTimes(symbol.length, rule);
    }
    // non-positive length: nest optional repetitions of the rule
    int iterations = symbol.length + 1;
    Rule result = Optional(rule);

    for (int i = iterations; i < 0; i++) {
      if (i == -1) {
        // mandatory last iteration
        result = Sequence(rule, result);
      } else {
        result = Optional(rule, result);
      }
    }
    return result;
  }

  /**
   * Operator-capable relative dates. Multi-word forms must be inside double quotes, while now,
   * today and yesterday may be bare or quoted. The symbol forms "last <month or day symbol>" are
   * tried before the generic "last N <unit>".
   */
  Rule RelativeDateTime() {
    return FirstOf(UnaryTerm(RelativeDateUnits.now),
        UnaryTerm(RelativeDateUnits.today),
        UnaryTerm(RelativeDateUnits.yesterday),
        UnaryThisTerm(),
        UnaryLastUnitSymbol(CalendarUnits.months),
        UnaryLastUnitSymbol(CalendarUnits.days),
        UnaryLastTerm(),
        UnaryAgoTerm());
  }

  /**
   * "this week" style: offset 0 within the named calendar unit. The unit text is lower-cased to
   * find the enum constant.
   */
  Rule UnaryThisTerm() {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
    StringVar unit = new StringVar();

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        Sequence(
            LiteralKeyword("this", FirstOfKeyword(CalendarUnits.values()), unit),
            push(new OffsetDateTimeRangeMatch(op.get(), "this",
                CalendarUnits.valueOf(unit.get().toLowerCase()), 0))
        )
    );
  }

  /**
   * The count defaults to 1 and is negated: "last 3 days" gives offset -3, "last day" gives -1.
   */
  Rule UnaryLastTerm() {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
    IntegerVar ordinal = new IntegerVar(1);
    StringVar unit = new StringVar();

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        Sequence(
            LiteralKeyword("last", ordinal, FirstOfKeyword(CalendarUnits.values()), unit),
            push(new OffsetDateTimeRangeMatch(op.get(), "last",
                CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * ordinal.get()))
        )
    );
  }

  /**
   * The count is optional before the unit: "2 weeks ago" gives -2, "weeks ago" gives -1.
   */
  Rule UnaryAgoTerm() {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
    IntegerVar ordinal = new IntegerVar(1);
    StringVar unit = new StringVar();

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        Sequence(
            LiteralKeyword(ordinal, FirstOfKeyword(CalendarUnits.values()), unit, "ago"),
            push(new OffsetDateTimeRangeMatch(op.get(), "ago",
                CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * ordinal.get()))
        )
    );
  }

  /**
   * "last" followed by one of the unit's symbols keeps the symbol text for
   * OrdinalDateTimeRangeMatch instead of a numeric offset.
   */
  Rule UnaryLastUnitSymbol(final CalendarUnits unit) {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);
    StringVar value = new StringVar();

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        Sequence(
            LiteralKeyword("last", FirstOfKeyword(unit.getSymbols()), value),
            push(new OrdinalDateTimeRangeMatch(op.get(), value.get(), unit))
        )
    );
  }

  Rule UnaryTerm(final RelativeDateUnits dateUnit) {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);

    return Sequence(
        Optional(UnaryType(), op.set(UnaryOp.lookup(match()))),
        RelativeDateTimeTerm(op, dateUnit)
    );
  }

  /**
   * Relative endpoints for ranges. They build point matches (OffsetDateTimeMatch,
   * OrdinalDateTimeMatch) where RelativeDateTime builds range matches, and take no operator. The
   * trailing spacing lets "to" follow.
   */
  Rule RelativeDateTimeMatch() {
    return Sequence(
        FirstOf(RelativeDate(RelativeDateUnits.now),
            RelativeDate(RelativeDateUnits.yesterday),
            RelativeDate(RelativeDateUnits.today),
            RelativeThisTerm(),
            RelativeLastUnitSymbol(CalendarUnits.months),
            RelativeLastUnitSymbol(CalendarUnits.days),
            RelativeLastTerm(),
            RelativeAgoTerm()
        ),
        Spacing()
    );
  }

  Rule RelativeDate(final RelativeDateUnits unit) {
    return Sequence(LiteralKeyword(unit.name()), push(new OffsetDateTimeMatch(unit)));
  }

  Rule RelativeThisTerm() {
    StringVar unit = new StringVar();

    return Sequence(LiteralKeyword("this", FirstOfKeyword(CalendarUnits.values()), unit),
        push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), 0)));
  }

  Rule RelativeLastUnitSymbol(final CalendarUnits unit) {
    StringVar value = new StringVar();

    return Sequence(LiteralKeyword("last", FirstOfKeyword(unit.getSymbols()), value),
        push(new OrdinalDateTimeMatch(unit, value.get())));
  }

  Rule RelativeLastTerm() {
    IntegerVar offset = new IntegerVar(1);
    StringVar unit = new StringVar();

    return Sequence(LiteralKeyword("last", offset, FirstOfKeyword(CalendarUnits.values()), unit),
        push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * offset.get())));
  }

  Rule RelativeAgoTerm() {
    IntegerVar offset = new IntegerVar(1);
    StringVar unit = new StringVar();

    return Sequence(LiteralKeyword(offset, FirstOfKeyword(CalendarUnits.values()), unit, "ago"),
        push(new OffsetDateTimeMatch(CalendarUnits.valueOf(unit.get().toLowerCase()), -1 * offset.get())));
  }

  /**
   * op is read when the action runs, after the optional operator before it has had the chance to
   * set it.
   */
  Rule RelativeDateTimeTerm(final Var<UnaryOp> op, final RelativeDateUnits dateUnit) {
    return Sequence(
        LiteralKeyword(dateUnit.name()),
        push(new OffsetDateTimeRangeMatch(op.get(), dateUnit))
    );
  }

  @Cached
  Rule NestedBoolean(Rule rule) {
    return Sequence(LPAR, BooleanExpression(rule), RPAR);
  }

  /**
   * The value-level counterpart of BooleanSearchExpression, building BooleanOpMatch. op is not
   * reset between pairs, so "(a or b c)" gives OR(OR(a, b), c).
   */
  @Cached
  Rule BooleanExpression(Rule rule) {
    Var<BooleanOp> op = new Var<BooleanOp>(BooleanOp.DEFAULT);

    return Sequence(
        FirstOf(rule, NestedBoolean(rule)),
        ZeroOrMore(
            Optional(BooleanType(), op.set(BooleanOp.valueOf(match().trim().toUpperCase()))),
            FirstOf(rule, NestedBoolean(rule)),
            push(new BooleanOpMatch(op.get(), (Match) pop(1), (Match) pop()))
        )
    );
  }

  /**
   * Unlike the optional operators elsewhere, an operator is required here, so this alternative
   * fails on a bare value and the next one is tried.
   */
  @Cached
  Rule UnaryExpression(Rule terms) {
    Var<UnaryOp> op = new Var<UnaryOp>(UnaryOp.NONE);

    return Sequence(
        UnaryType(),
        op.set(UnaryOp.lookup(match())),
        terms,
        push(new UnaryOpMatch(op.get(), (Match) pop()))
    );
  }

  @DontLabel
  @SuppressNode
  Rule LiteralRule(Rule rule) {
    return Sequence('"', Spacing(), rule, Spacing(), '"');
  }

  @DontLabel
  @SuppressNode
  Rule LiteralKeyword(final String s1, final Rule s2, final StringVar unit) {
    // match() here refers to the unit keyword s2, so unit receives only that word.
    return Sequence('"', IgnoreCase(s1), Spacing(), s2, unit.set(match().trim()), '"');
  }

  @DontLabel
  @SuppressNode
  Rule LiteralKeyword(final String s1, final IntegerVar ordinal, final Rule s2, final StringVar unit) {
    return Sequence(
        '"',
        IgnoreCase(s1),
        Spacing(),
        Optional(DoubleNumber(), ordinal.set(match()), Spacing()),
        s2,
        unit.set(match().trim()),
        '"');
  }

  @DontLabel
  @SuppressNode
  Rule LiteralKeyword(final IntegerVar ordinal, final Rule s1, final StringVar unit, final String s2) {
    return Sequence(
        '"',
        Optional(DoubleNumber(), ordinal.set(match())),
        Spacing(),
        s1,
        unit.set(match().trim()),
        Spacing(),
        IgnoreCase(s2),
        '"');
  }

  @DontLabel
  @SuppressNode
  Rule LiteralKeyword(final String string) {
    // The quoted form allows no spacing inside the quotes; otherwise the bare keyword form is
    // tried.
    return FirstOf(
        Sequence(Ch('"'), IgnoreCase(string), Ch('"')),
        Keyword(string));
  }

  @DontLabel
  @SuppressNode
  Rule Keyword(final String keyword) {
    return Terminal(keyword, LetterOrDigit());
  }

  @DontLabel
  @SuppressNode
  Rule LetterOrDigit() {
    // ASCII letters, digits and underscore only, which also limits unknown field names to these
    // characters.
    return FirstOf(CharRange('a', 'z'), CharRange('A', 'Z'), CharRange('0', '9'), Ch('_'));
  }

  @DontLabel
  @SuppressNode
  Rule DoubleNumber() {
    // Commas may appear anywhere among the digits, as in "1,000". A fraction needs digits after
    // the dot, so for "1." only "1" is consumed.
    return Sequence(
        Optional(Ch('-')),
        OneOrMore(
            FirstOf(
                Digit(),
                Ch(','))),
        Optional(
            Ch('.'),
            OneOrMore(Digit())));
  }

  /**
   * Built once, as fields, so every rule that uses them shares these instances.
   */
  public final Rule AND = Keyword("and");
  public final Rule OR = Keyword("or");

  /**
   * The matched text is trimmed and upper-cased for BooleanOp.valueOf, so BooleanOp needs
   * constants named AND and OR, or valueOf throws.
   */
  Rule BooleanType() {
    return FirstOf(
        AND,
        OR);
  }

  Rule UnaryType() {
    return FirstOf(
        EQU,
        GE,
        GT,
        LE,
        LT,
        NOTEQUAL);
  }

  /**
   * Zero or more characters between double quotes, so "" is accepted. term gets the inner text
   * with escape sequences left as written, and the closing quote is not part of it.
   */
  Rule StringLiteral(final StringVar term) {
    return Sequence(
        '"',
        ZeroOrMore(
            FirstOf(
                Escape(),
                Sequence(
                    TestNot(AnyOf("\r\n\"\\")),
                    ANY))).

            suppressSubnodes(),
        term.set(match()),
        '"',
        Spacing());
  }

  /**
   * At least one character is required between the slashes, so "//" does not match. An escaped
   * slash stays inside the pattern, while a bare double quote or line break ends the match.
   */
  Rule RegEx(final StringVar term) {
    return Sequence(
        '/',
        OneOrMore(
            FirstOf(
                Escape('/'),
                Sequence(
                    TestNot(AnyOf("\r\n\"\\/")),
                    ANY))).

            suppressSubnodes(),
        term.set(match()),
        '/',
        Spacing());
  }

  /**
   * Same as Escape() plus one extra escapable character given by rule, such as the slash for
   * regexes.
   */
  @Cached
  Rule Escape(Object rule) {
    return Sequence(
        '\\',
        FirstOf(
            AnyOf("btnfr\"'\\"),
            rule,
            OctalEscape(),
            UnicodeEscape()
        )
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

  /**
   * Longest form first. The three-digit form needs a first digit of 0 to 3, so "\477" is read as
   * "\47" followed by a plain 7.
   */
  Rule OctalEscape() {
    return FirstOf(
        Sequence(
            CharRange('0', '3'),
            CharRange('0', '7'),
            CharRange('0', '7')
        ),
        Sequence(
            CharRange('0', '7'),
            CharRange('0', '7')
        ),
        CharRange('0', '7')
    );
  }

  Rule UnicodeEscape() {
    // One or more 'u' characters followed by exactly four hex digits.
    return Sequence(OneOrMore('u'), HexDigit(), HexDigit(), HexDigit(), HexDigit());
  }

  /**
   * Each element's toString becomes a keyword alternative, in array order, so earlier entries win
   * when two could match the same text.
   */
  Rule FirstOfKeyword(final Object[] terms) {
    List<Rule> rules = new ArrayList<>();

    for (Object level : terms) {
      rules.add(Keyword(level.toString()));
    }
    return FirstOf(rules.toArray(new Rule[rules.size()]));
  }

}
