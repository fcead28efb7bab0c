package driven.search.parser;

import driven.common.util.Pair;
import driven.search.ast.OrderOp;

import org.parboiled.BaseParser;
import org.parboiled.Rule;
import org.parboiled.annotations.DontLabel;
import org.parboiled.annotations.SuppressNode;
import org.parboiled.support.StringVar;
import org.parboiled.support.Var;

/**
 * Tokens shared by the search grammars. Keywords and punctuation match ignoring case and take the
 * spacing after them, so text matched by a token may end in blanks.
 */
public class BaseSyntaxParser extends BaseParser<Object> {

    // a value stops at blanks, parentheses, quotes and the colon that follows a field name
    static final String VALUE_STOP = " \t\r\n\f()\":";
    // a list item also stops at the comma between items
    static final String ITEM_STOP = VALUE_STOP + ",";

    final Rule COLON = Terminal(":");
    final Rule LPAR = Terminal("(");
    final Rule RPAR = Terminal(")");
    final Rule LBRK = Terminal("[");
    final Rule RBRK = Terminal("]");
    final Rule LWING = Terminal("{");
    final Rule RWING = Terminal("}");
    final Rule EQU = Terminal("=");
    final Rule GE = Terminal(">=");
    final Rule GT = Terminal(">");
    final Rule LE = Terminal("<=");
    final Rule LT = Terminal("<");
    final Rule NOTEQUAL = Terminal("!=");

    @SuppressNode
    Rule Spacing() {
        return ZeroOrMore(AnyOf(" \t\r\n\f"));
    }

    @SuppressNode @DontLabel
    Rule Terminal(String string) {
        return Sequence(IgnoreCase(string), Spacing()).label('\'' + string + '\'');
    }

    @SuppressNode @DontLabel
    Rule Terminal(String string, Rule mustNotFollow) {
        return Sequence(IgnoreCase(string), TestNot(mustNotFollow), Spacing()).label('\'' + string + '\'');
    }

    /**
     * One rule per string, each matching it ignoring case.
     */
    Rule[] IgnoreCase(String[] strings) {
        Rule[] rules = new Rule[strings.length];
        for (int i = 0; i < strings.length; i++) {
            rules[i] = IgnoreCase(strings[i]);
        }
        return rules;
    }

    /** A bare value, e.g. running or foo*. */
    Rule Term(StringVar term) {
        return Sequence(OneOrMore(NoneOf(VALUE_STOP)), term.set(match()), Spacing());
    }

    /** An id of min to max letters or digits; a trailing '*' (written for a partial id) is dropped. */
    Rule ID(StringVar term, int min, int max) {
        Rule optional = EMPTY;
        for (int i = min; i < max; i++) {
            optional = Optional(LetterOrDigitChar(), optional);
        }
        return Sequence(
            Sequence(NTimes(min, LetterOrDigitChar()), optional),
            term.set(match()),
            TestNot(LetterOrDigitChar()),
            Optional('*'),
            Spacing()
        );
    }

    /** A single value that is not part of a comma separated list. */
    Rule NotListItem(StringVar term) {
        return Sequence(OneOrMore(NoneOf(ITEM_STOP)), term.set(match()), Spacing());
    }

    /** One item of a comma separated list such as fields:name,status; the next clause is no item. */
    Rule ListItem(StringVar value) {
        return Sequence(
            OneOrMore(NoneOf(ITEM_STOP)),
            value.set(match()),
            TestNot(':'),
            FirstOf(Sequence(',', Spacing()), Spacing())
        );
    }

    /** One item of a sort list: a field with an optional +, >, - or < before it, e.g. -startTime. */
    Rule SortListItem(Var<Pair<String, OrderOp>> value) {
        StringVar op = new StringVar();
        return Sequence(
            Optional(AnyOf("+-<>")),
            op.set(match()),
            OneOrMore(NoneOf(ITEM_STOP)),
            value.set(new Pair<>(match(), OrderOp.lookup(op.get()))),
            TestNot(':'),
            FirstOf(Sequence(',', Spacing()), Spacing())
        );
    }

    Rule LetterOrDigitChar() {
        return FirstOf(Letter(), Digit());
    }

    Rule Letter() {
        return FirstOf(CharRange('a', 'z'), CharRange('A', 'Z'));
    }

    Rule Digit() {
        return CharRange('0', '9');
    }

    Rule HexDigit() {
        return FirstOf(CharRange('a', 'f'), CharRange('A', 'F'), Digit());
    }

    /** A character of a zone offset such as +01:00. */
    Rule TimeDigit() {
        return FirstOf(Digit(), AnyOf("+-:"));
    }
}
