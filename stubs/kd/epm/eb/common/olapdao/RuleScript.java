/*
 * Stand-in for the Shrek server's rule script evaluator (no product class of this name): parses the right-hand side
 * that the module's expr classes generate (toShrekString) and evaluates it at a cell. Grammar:
 *   expr    := or [ '?' expr ':' expr ]
 *   or      := and { ('||' | 'OR') and }            and := cmp { ('&&' | 'AND') cmp }
 *   cmp     := sum [ ('==' | '=' | '!=' | '<>' | '>=' | '<=' | '>' | '<') sum ]
 *   sum     := prod { ('+' | '-') prod }             prod := pow { ('*' | '/' | '%') pow }
 *   pow     := unary [ '^' pow ]                     unary := ('-' | '+' | '!' | 'NOT') unary | primary
 *   primary := number | 'null' | 'text' | "text" | word | '(' expr ')'
 *            | v('dim@member,dim@member,...') | div(expr, expr, expr) | round(expr, expr)
 * v() reads the cell with the named members in place of the current ones (null when empty); + and - take null as 0
 * (null when both are null); * and the rest give null on a null operand; div(a, b, d) gives d when b is null or 0.
 * Comparisons take null as 0 (text compares as text); logic takes non-zero numbers and true as true.
 */
package kd.epm.eb.common.olapdao;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Parses a script once, by recursive descent, into a tree of lambdas: each grammar level has its
 * own method, and all of them move the shared cursor pos forward. parse fails with an
 * IllegalArgumentException giving the position when any text is left after the top expression. The
 * constructor is private, so parse is the only way to get a script. The result can then be
 * evaluated any number of times against different cell readers, and each v() node passes its
 * parsed member map to the reader.
 */
final class RuleScript {

    /** A parsed node: its value given a reader of cells (members in place of the current ones -> value). */
    private interface Node {
        Object eval(Function<Map<String, String>, Object> reader);
    }

    private final String text;
    private int pos;
    private Node root;

    private RuleScript(String text) {
        this.text = text;
    }

    static RuleScript parse(String text) {
        RuleScript script = new RuleScript(text);
        script.root = script.expr();
        script.skipSpace();
        if (script.pos < text.length())
            throw script.error();
        return script;
    }

    /** The value of the script (BigDecimal, String or null; a truth value gives 1 or 0). */
    Object eval(Function<Map<String, String>, Object> reader) {
        Object value = root.eval(reader);
        return value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO) : value;
    }

    private Node expr() {
        Node cond = or();
        if (!eat("?"))
            return cond;
        Node yes = expr();
        expect(":");
        Node no = expr();
        return r -> truth(cond.eval(r)) ? yes.eval(r) : no.eval(r);
    }

    private Node or() {
        Node left = and();
        while (eat("||") || eatWord("OR")) {
            Node a = left, b = and();
            left = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return left;
    }

    private Node and() {
        Node left = cmp();
        while (eat("&&") || eatWord("AND")) {
            Node a = left, b = cmp();
            left = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return left;
    }

    private Node cmp() {
        Node a = sum();
        for (String op : new String[]{"==", "!=", "<>", ">=", "<=", "=", ">", "<"}) {
            if (eat(op)) {
                Node b = sum();
                return r -> compare(op, a.eval(r), b.eval(r));
            }
        }
        return a;
    }

    private Node sum() {
        Node left = prod();
        while (true) {
            if (eat("+")) {
                Node a = left, b = prod();
                left = r -> add(a.eval(r), b.eval(r), false);
            } else if (eat("-")) {
                Node a = left, b = prod();
                left = r -> add(a.eval(r), b.eval(r), true);
            } else {
                return left;
            }
        }
    }

    private Node prod() {
        Node left = pow();
        while (true) {
            if (eat("*")) {
                Node a = left, b = pow();
                left = r -> arith('*', a.eval(r), b.eval(r));
            } else if (eat("/")) {
                Node a = left, b = pow();
                left = r -> div(a.eval(r), b.eval(r), null);
            } else if (eat("%")) {
                Node a = left, b = pow();
                left = r -> arith('%', a.eval(r), b.eval(r));
            } else {
                return left;
            }
        }
    }

    private Node pow() {
        Node base = unary();
        if (!eat("^"))
            return base;
        Node exp = pow();
        return r -> arith('^', base.eval(r), exp.eval(r));
    }

    private Node unary() {
        if (eat("-")) {
            Node a = unary();
            return r -> arith('*', a.eval(r), BigDecimal.ONE.negate());
        }
        if (eat("+"))
            return unary();
        if (eat("!") || eatWord("NOT")) {
            Node a = unary();
            return r -> !truth(a.eval(r));
        }
        return primary();
    }

    private Node primary() {
        skipSpace();
        if (pos >= text.length())
            throw error();
        char c = text.charAt(pos);
        if (eat("(")) {
            Node inner = expr();
            expect(")");
            return inner;
        }
        if (c == '\'' || c == '"') {
            String s = quoted();
            return r -> s;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            BigDecimal number = new BigDecimal(text.substring(start, pos));
            return r -> number;
        }
        String word = word();
        if (word.isEmpty())
            throw error();
        if ("null".equalsIgnoreCase(word))
            return r -> null;
        if (!eat("("))
            return r -> word;
        switch (word.toLowerCase()) {
            case "v": {
                Map<String, String> members = new HashMap<>();
                for (String item : quoted().split(",")) {
                    String[] dm = item.split("@", 2);
                    members.put(dm[0].trim(), dm[1].trim());
                }
                expect(")");
                return r -> r.apply(members);
            }
            case "div": {
                Node a = expr();
                expect(",");
                Node b = expr();
                expect(",");
                Node d = expr();
                expect(")");
                return r -> div(a.eval(r), b.eval(r), d.eval(r));
            }
            case "round": {
                Node a = expr();
                expect(",");
                Node n = expr();
                expect(")");
                return r -> {
                    BigDecimal value = number(a.eval(r));
                    BigDecimal scale = number(n.eval(r));
                    return value == null || scale == null ? null : value.setScale(scale.intValue(), RoundingMode.HALF_UP);
                };
            }
            default:
                throw error();
        }
    }

    private static Object add(Object a, Object b, boolean minus) {
        BigDecimal x = number(a), y = number(b);
        if (x == null && y == null)
            return null;
        x = x == null ? BigDecimal.ZERO : x;
        y = y == null ? BigDecimal.ZERO : y;
        return minus ? x.subtract(y) : x.add(y);
    }

    private static Object arith(char op, Object a, Object b) {
        BigDecimal x = number(a), y = number(b);
        if (x == null || y == null)
            return null;
        switch (op) {
            case '*':
                return x.multiply(y);
            case '%':
                return y.signum() == 0 ? null : x.remainder(y);
            default:
                return y.stripTrailingZeros().scale() <= 0 ? x.pow(y.intValue(), MathContext.DECIMAL128)
                        : new BigDecimal(Math.pow(x.doubleValue(), y.doubleValue()));
        }
    }

    private static Object div(Object a, Object b, Object otherwise) {
        BigDecimal x = number(a), y = number(b);
        if (y == null || y.signum() == 0)
            return otherwise;
        return x == null ? null : x.divide(y, MathContext.DECIMAL128);
    }

    private static Boolean compare(String op, Object a, Object b) {
        int c;
        if (a instanceof String || b instanceof String) {
            c = String.valueOf(a).compareTo(String.valueOf(b));
        } else {
            BigDecimal x = number(a), y = number(b);
            c = (x == null ? BigDecimal.ZERO : x).compareTo(y == null ? BigDecimal.ZERO : y);
        }
        switch (op) {
            case "==":
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">=":
                return c >= 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c < 0;
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        BigDecimal number = number(value);
        return number != null && number.signum() != 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Boolean)
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        return null;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean eat(String token) {
        skipSpace();
        if (!text.startsWith(token, pos))
            return false;
        pos += token.length();
        return true;
    }

    /** Eats a keyword only when it is a whole word. */
    private boolean eatWord(String keyword) {
        skipSpace();
        int end = pos + keyword.length();
        if (!text.regionMatches(true, pos, keyword, 0, keyword.length())
                || end < text.length() && isWordChar(text.charAt(end)))
            return false;
        pos = end;
        return true;
    }

    private void expect(String token) {
        if (!eat(token))
            throw error();
    }

    private String word() {
        int start = pos;
        while (pos < text.length() && isWordChar(text.charAt(pos)))
            pos++;
        return text.substring(start, pos);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '#';
    }

    private String quoted() {
        skipSpace();
        char quote = text.charAt(pos);
        int end = text.indexOf(quote, pos + 1);
        if ((quote != '\'' && quote != '"') || end < 0)
            throw error();
        String s = text.substring(pos + 1, end);
        pos = end + 1;
        return s;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("rule script error at " + pos + ": " + text);
    }
}
