/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: evaluates, over one connection's cube, the MDX that the module writes, and no more:
 * - select statements (MdxStrategy, AlgoCalcUtils.genMdxQuerySql): the axes' sets crossed with each other and with the
 *   where tuple give the cells; a set is {...} of `dim`->`member` (or .Children) and measures.va; "non empty" drops
 *   empty cells. Dimensions that the statement leaves out are not filtered. The dimension member relation filter
 *   holds one element per axis (columns, rows), null for none: its first row names dimensions, each further row one
 *   allowed combination of their members; a position of the axis that matches no row, on the dimensions it holds,
 *   is dropped.
 * - a cell's value: the right expression of the last registered rule that fits the cell (its left member, its scope,
 *   LEAF: every member of the cell a leaf of its member table, NOTLEAF: not so, ALL: any) unless the cell is locked
 *   (setDisableCalcMembers); else the sum of the fact rows under the cell: in each dimension a row's member is the
 *   cell's member itself or, when no fact row holds that member, one of its leaf descendants. Empty when nothing is
 *   there. A rule that reads back the cell it computes is an iteration dependency: StackOverflowError, as the
 *   module expects of the engine.
 * - rule expressions as the module's toMdx methods write them: Value(tuple), LinkValue("link id","tuple"), members
 *   by path (`dim`.`a`.`b` or `dim`.[a].[b], the last name is the member), `dim`.CurrentMember, .Lead(n) (the member
 *   n places away on its level, in member table order), .Parent, .Children, .Properties('p'), numbers, null,
 *   + - * / ^ (an empty operand counts as 0 unless both are empty; x/0 is empty), comparisons, AND OR NOT && ||,
 *   IIF, CoalesceEmpty, Round, Sum(set[, expression]), Distinct, LeafDescendantsOrSelf, SiblingsExcludeSelf and
 *   Filter; "*" between members, tuples or sets crosses them. */
package kd.bos.algo.olap.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.Pair;

public class MdxEvaluator {

    /** The measure (measures.va): crossing with it changes nothing. */
    private static final Object MEASURES = new Object();
    private static final Object COMPUTING = new Object();
    private static final Map<String, MemberImpl> NO_MEMBERS = Collections.emptyMap();

    private final Connection connection;
    private final MetadataAPIImpl api;
    private final Map<String, DimensionImpl> dims = new LinkedHashMap<>();
    private final List<String> dimNames = new ArrayList<>();
    /** {value, member of each dimension or null}. */
    private final List<Object[]> facts;
    /** Per dimension, the members that fact rows hold. */
    private final List<Set<MemberImpl>> factMembers = new ArrayList<>();
    private final Map<Map<String, MemberImpl>, Object> values = new HashMap<>();
    private final List<Rule> rules = new ArrayList<>();
    private List<String> lockDims = Collections.emptyList();
    private final Set<List<String>> locks = new HashSet<>();

    private static final class Rule {
        String dim;
        String member;
        Map<String, Set<String>> scope = new HashMap<>();
        Node right;
        LeafFeature feature;
    }

    public MdxEvaluator(Connection connection, Cube cube, MetadataAPIImpl api, List<Object[]> facts) {
        this.connection = connection;
        this.api = api;
        this.facts = facts;
        for (Dimension dimension : cube.getDimensions(true)) {
            dims.put(dimension.getName(), (DimensionImpl) dimension);
            dimNames.add(dimension.getName());
            factMembers.add(new HashSet<>());
        }
        for (Object[] fact : facts) {
            for (int d = 0; d < dimNames.size(); d++) {
                if (fact[d + 1] != null) {
                    factMembers.get(d).add((MemberImpl) fact[d + 1]);
                }
            }
        }
    }

    /** The cells of a select statement, its axes filtered by the dimension member relation (null: none). */
    public MdxResult select(String mdx, List<String[]>[] relation) {
        syncRules();
        Parser parser = new Parser(mdx);
        parser.expectWord("select");
        List<Node> axes = new ArrayList<>();
        boolean nonEmpty = false;
        do {
            if (parser.word("non")) {
                parser.expectWord("empty");
                nonEmpty = true;
            }
            axes.add(parser.expr());
            parser.expectWord("on");
            parser.next();
        } while (parser.symbol(","));
        parser.expectWord("from");
        parser.next();
        Map<String, MemberImpl> slicer = parser.word("where") ? tuple(eval(parser.expr(), NO_MEMBERS)) : NO_MEMBERS;
        List<Map<String, MemberImpl>> positions = Collections.singletonList(NO_MEMBERS);
        for (int i = 0; i < axes.size(); i++) {
            List<String[]> filter = relation == null || i >= relation.length ? null : relation[i];
            positions = cross(positions, related(set(eval(axes.get(i), NO_MEMBERS)), filter));
        }
        List<Cell> cells = new ArrayList<>();
        for (Map<String, MemberImpl> position : positions) {
            Map<String, MemberImpl> at = new LinkedHashMap<>(position);
            at.putAll(slicer);
            Object value = value(at);
            if (value != null || !nonEmpty) {
                cells.add(new Cell(at.values().toArray(new Member[0]), value));
            }
        }
        return new MdxResult(cells);
    }

    /** The positions of an axis whose members, on the filter's dimensions that they hold, make one of its rows. */
    private static List<Map<String, MemberImpl>> related(List<Map<String, MemberImpl>> positions, List<String[]> filter) {
        if (filter == null || filter.isEmpty()) {
            return positions;
        }
        String[] filterDims = filter.get(0);
        List<Map<String, MemberImpl>> related = new ArrayList<>();
        for (Map<String, MemberImpl> position : positions) {
            for (String[] row : filter.subList(1, filter.size())) {
                boolean match = true;
                for (int d = 0; d < filterDims.length && match; d++) {
                    MemberImpl member = position.get(filterDims[d]);
                    match = member == null || member.getName().equals(row[d]);
                }
                if (match) {
                    related.add(position);
                    break;
                }
            }
        }
        return related;
    }

    /** The value of a LinkValue's tuple text at the linking cell, read in this (the linked) cube. */
    private Object linkValue(String text, Map<String, MemberImpl> linking) {
        syncRules();
        Map<String, MemberImpl> at = new LinkedHashMap<>();
        linking.forEach((dim, member) -> {
            if (dims.containsKey(dim)) {
                at.put(dim, dims.get(dim).member(member.getName()));
            }
        });
        return number(eval(new Parser("(" + text + ")").expr(), at), at);
    }

    /** Reads the rules and locks registered since the last evaluation; the values found before are forgotten. */
    private void syncRules() {
        if (rules.size() == api.scopedExpressions.size() && lockDims == api.disableCalcDimMembers) {
            return;
        }
        values.clear();
        rules.clear();
        for (Object[] expression : api.scopedExpressions) {
            Rule rule = new Rule();
            Member left = (Member) eval(new Parser((String) expression[0]).expr(), NO_MEMBERS);
            rule.dim = left.getDimension().getName();
            rule.member = left.getName();
            MemberScope scope = api.scopes.get(expression[1]);
            for (Pair<String, String> item : scope == null ? Collections.<Pair<String, String>>emptyList() : scope.getMemberExpressions()) {
                String dim = item.getValue0().replace("`", "").trim();
                Set<String> names = rule.scope.computeIfAbsent(dim, k -> new HashSet<>());
                for (Map<String, MemberImpl> tuple : set(eval(new Parser(item.getValue1()).expr(), NO_MEMBERS))) {
                    if (tuple.get(dim) != null) {
                        names.add(tuple.get(dim).getName());
                    }
                }
            }
            rule.right = new Parser((String) expression[2]).expr();
            rule.feature = (LeafFeature) expression[3];
            rules.add(rule);
        }
        lockDims = api.disableCalcDimMembers;
        locks.clear();
        for (String[] lock : api.disableCalcMembers) {
            locks.add(Arrays.asList(lock));
        }
    }

    /** The value of a cell: a BigDecimal, or null when empty. */
    private Object value(Map<String, MemberImpl> at) {
        for (MemberImpl member : at.values()) {
            if (member.missing) {
                return null;
            }
        }
        Object value = values.get(at);
        if (value == COMPUTING) {
            throw new StackOverflowError("MDX rules read back the cell they compute: " + at.values());
        }
        if (value != null || values.containsKey(at)) {
            return value;
        }
        Map<String, MemberImpl> key = new HashMap<>(at);
        values.put(key, COMPUTING);
        try {
            Rule rule = rule(at);
            value = rule != null ? number(eval(rule.right, at), at) : sum(at);
        } finally {
            values.remove(key);
        }
        values.put(key, value);
        return value;
    }

    /** The last rule that computes the cell, or null. */
    private Rule rule(Map<String, MemberImpl> at) {
        Boolean leafCell = null;
        for (int i = rules.size() - 1; i >= 0; i--) {
            Rule rule = rules.get(i);
            MemberImpl left = at.get(rule.dim);
            if (left == null || !left.getName().equals(rule.member) || !inScope(rule, at)) {
                continue;
            }
            if (rule.feature == LeafFeature.LEAF || rule.feature == LeafFeature.NOTLEAF) {
                if (leafCell == null) {
                    leafCell = at.values().stream().allMatch(MemberImpl::isLeaf);
                }
                if (leafCell != (rule.feature == LeafFeature.LEAF)) {
                    continue;
                }
            }
            return locked(at) ? null : rule;
        }
        return null;
    }

    private boolean inScope(Rule rule, Map<String, MemberImpl> at) {
        for (Map.Entry<String, Set<String>> item : rule.scope.entrySet()) {
            MemberImpl member = at.get(item.getKey());
            if (member == null || !item.getValue().contains(member.getName())) {
                return false;
            }
        }
        return true;
    }

    private boolean locked(Map<String, MemberImpl> at) {
        if (locks.isEmpty()) {
            return false;
        }
        List<String> members = new ArrayList<>(lockDims.size());
        for (String dim : lockDims) {
            if (at.get(dim) == null) {
                return false;
            }
            members.add(at.get(dim).getName());
        }
        return locks.contains(members);
    }

    /** The sum of the fact rows under the cell, or null when none is. */
    private BigDecimal sum(Map<String, MemberImpl> at) {
        int[] indexes = new int[at.size()];
        MemberImpl[] members = new MemberImpl[at.size()];
        int n = 0;
        for (Map.Entry<String, MemberImpl> entry : at.entrySet()) {
            indexes[n] = dimNames.indexOf(entry.getKey());
            members[n++] = entry.getValue();
        }
        BigDecimal sum = null;
        rows:
        for (Object[] fact : facts) {
            for (int i = 0; i < n; i++) {
                MemberImpl held = indexes[i] < 0 ? null : (MemberImpl) fact[indexes[i] + 1];
                if (held != null && held != members[i] && (factMembers.get(indexes[i]).contains(members[i])
                        || !held.isLeaf() || !held.isDescendantOf(members[i]))) {
                    continue rows;
                }
            }
            BigDecimal value = decimal(fact[0]);
            if (value != null) {
                sum = sum == null ? value : sum.add(value);
            }
        }
        return sum;
    }

    private Object eval(Node node, Map<String, MemberImpl> at) {
        switch (node.kind) {
            case "num":
                return new BigDecimal(node.text);
            case "str":
                return node.text;
            case "null":
                return null;
            case "name":
                if ("measures".equalsIgnoreCase(node.text)) {
                    return MEASURES;
                }
                if (!dims.containsKey(node.text)) {
                    throw new OlapException("MDX: no dimension " + node.text + " in cube", null);
                }
                return dims.get(node.text);
            case "member": {
                Object target = eval(node.args.get(0), at);
                return target == MEASURES ? MEASURES : dimension(target).member(node.text);
            }
            case "method":
                return method(node, eval(node.args.get(0), at), at);
            case "fn":
                return function(node, at);
            case "paren": {
                Object value = eval(node.args.get(0), at);
                for (int i = 1; i < node.args.size(); i++) {
                    value = cross(value, eval(node.args.get(i), at));
                }
                return value;
            }
            case "brace": {
                List<Map<String, MemberImpl>> set = new ArrayList<>();
                for (Node item : node.args) {
                    set.addAll(set(eval(item, at)));
                }
                return set;
            }
            case "neg": {
                BigDecimal value = number(eval(node.args.get(0), at), at);
                return value == null ? null : value.negate();
            }
            case "not":
                return !truth(eval(node.args.get(0), at), at);
            default:
                return binary(node, at);
        }
    }

    private Object method(Node node, Object target, Map<String, MemberImpl> at) {
        String name = node.text.toLowerCase();
        if (target == MEASURES) {
            return MEASURES;
        }
        if ("currentmember".equals(name)) {
            DimensionImpl dim = dimension(target);
            MemberImpl current = at.get(dim.getName());
            return current != null ? current : new MemberImpl("CurrentMember", dim, true);
        }
        MemberImpl member = (MemberImpl) target;
        switch (name) {
            case "lead":
                return dimension(member).lead(member, number(eval(node.args.get(1), at), at).intValue());
            case "parent":
                return member.parent != null ? member.parent : new MemberImpl(member.getName() + ".Parent", dimension(member), true);
            case "children":
                return set(new ArrayList<>(member.children));
            case "properties":
                return decimal(member.properties.get(String.valueOf(eval(node.args.get(1), at))));
            default:
                throw new OlapException("MDX: ." + node.text + " is not supported", null);
        }
    }

    private Object function(Node node, Map<String, MemberImpl> at) {
        List<Node> args = node.args;
        switch (node.text.toLowerCase()) {
            case "value": {
                Object tuple = MEASURES;
                for (Node arg : args) {
                    tuple = cross(tuple, eval(arg, at));
                }
                return number(tuple, at);
            }
            case "linkvalue": {
                Connection link = connection.getLink(String.valueOf(eval(args.get(0), at)));
                if (link == null) {
                    throw new OlapException("MDX: no linked cube " + eval(args.get(0), at), null);
                }
                return link.getEvaluator().linkValue((String) eval(args.get(1), at), at);
            }
            case "iif":
                return truth(eval(args.get(0), at), at) ? eval(args.get(1), at) : eval(args.get(2), at);
            case "coalesceempty":
                for (Node arg : args) {
                    BigDecimal value = number(eval(arg, at), at);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            case "round": {
                BigDecimal value = number(eval(args.get(0), at), at);
                return value == null ? null : value.setScale(number(eval(args.get(1), at), at).intValue(), RoundingMode.HALF_UP);
            }
            case "sum": {
                BigDecimal sum = null;
                for (Map<String, MemberImpl> tuple : set(eval(args.get(0), at))) {
                    Map<String, MemberImpl> there = new LinkedHashMap<>(at);
                    there.putAll(tuple);
                    BigDecimal value = args.size() > 1 ? number(eval(args.get(1), there), there) : number(tuple, at);
                    if (value != null) {
                        sum = sum == null ? value : sum.add(value);
                    }
                }
                return sum;
            }
            case "distinct":
                return new ArrayList<>(new LinkedHashSet<>(set(eval(args.get(0), at))));
            case "leafdescendantsorself": {
                List<MemberImpl> leaves = new ArrayList<>();
                for (Map<String, MemberImpl> tuple : set(eval(args.get(0), at))) {
                    for (MemberImpl member : tuple.values()) {
                        member.addLeaves(leaves);
                    }
                }
                return set(leaves);
            }
            case "siblingsexcludeself": {
                MemberImpl member = (MemberImpl) eval(args.get(0), at);
                List<MemberImpl> siblings = new ArrayList<>(member.parent == null ? Collections.emptyList() : member.parent.children);
                siblings.remove(member);
                return set(siblings);
            }
            case "filter": {
                List<Map<String, MemberImpl>> filtered = new ArrayList<>();
                for (Map<String, MemberImpl> tuple : set(eval(args.get(0), at))) {
                    Map<String, MemberImpl> there = new LinkedHashMap<>(at);
                    there.putAll(tuple);
                    if (truth(eval(args.get(1), there), there)) {
                        filtered.add(tuple);
                    }
                }
                return filtered;
            }
            default:
                throw new OlapException("MDX: function " + node.text + " is not supported", null);
        }
    }

    private Object binary(Node node, Map<String, MemberImpl> at) {
        String op = node.text.toUpperCase();
        if ("AND".equals(op) || "&&".equals(op)) {
            return truth(eval(node.args.get(0), at), at) && truth(eval(node.args.get(1), at), at);
        }
        if ("OR".equals(op) || "||".equals(op)) {
            return truth(eval(node.args.get(0), at), at) || truth(eval(node.args.get(1), at), at);
        }
        Object left = eval(node.args.get(0), at);
        Object right = eval(node.args.get(1), at);
        if ("*".equals(op) && (isMembers(left) || isMembers(right))) {
            return cross(left, right);
        }
        BigDecimal a = number(left, at);
        BigDecimal b = number(right, at);
        switch (op) {
            case "=":
            case "==":
                return compare(a, b) == 0;
            case "<>":
                return compare(a, b) != 0;
            case ">":
                return compare(a, b) > 0;
            case ">=":
                return compare(a, b) >= 0;
            case "<":
                return compare(a, b) < 0;
            case "<=":
                return compare(a, b) <= 0;
            default:
                break;
        }
        if (a == null && b == null) {
            return null;
        }
        a = a == null ? BigDecimal.ZERO : a;
        b = b == null ? BigDecimal.ZERO : b;
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            case "/":
                return b.signum() == 0 ? null : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            case "^":
                return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
            default:
                throw new OlapException("MDX: operator " + node.text + " is not supported", null);
        }
    }

    private static int compare(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b);
    }

    private static boolean isMembers(Object value) {
        return value == MEASURES || value instanceof Member || value instanceof Map || value instanceof List;
    }

    private DimensionImpl dimension(Object value) {
        if (value instanceof DimensionImpl) {
            return (DimensionImpl) value;
        }
        if (value instanceof MemberImpl) {
            return (DimensionImpl) ((MemberImpl) value).getDimension();
        }
        throw new OlapException("MDX: " + value + " is no dimension or member", null);
    }

    /** A member, tuple or the measure as a tuple. */
    private Map<String, MemberImpl> tuple(Object value) {
        if (value == MEASURES) {
            return NO_MEMBERS;
        }
        if (value instanceof MemberImpl) {
            return Collections.singletonMap(((MemberImpl) value).getDimension().getName(), (MemberImpl) value);
        }
        if (value instanceof Map) {
            return (Map<String, MemberImpl>) value;
        }
        throw new OlapException("MDX: " + value + " is no member or tuple", null);
    }

    /** A set, or a member, tuple or list of members as a set of tuples. */
    private List<Map<String, MemberImpl>> set(Object value) {
        if (value instanceof List) {
            List<Map<String, MemberImpl>> set = new ArrayList<>();
            for (Object item : (List<?>) value) {
                set.add(tuple(item));
            }
            return set;
        }
        return Collections.singletonList(tuple(value));
    }

    /** Two members or tuples make a tuple; with a set they make the set of their combinations. */
    private Object cross(Object left, Object right) {
        if (!(left instanceof List) && !(right instanceof List)) {
            Map<String, MemberImpl> tuple = new LinkedHashMap<>(tuple(left));
            tuple.putAll(tuple(right));
            return tuple;
        }
        return cross(set(left), set(right));
    }

    private List<Map<String, MemberImpl>> cross(List<Map<String, MemberImpl>> left, List<Map<String, MemberImpl>> right) {
        List<Map<String, MemberImpl>> set = new ArrayList<>(left.size() * right.size());
        for (Map<String, MemberImpl> a : left) {
            for (Map<String, MemberImpl> b : right) {
                Map<String, MemberImpl> tuple = new LinkedHashMap<>(a);
                tuple.putAll(b);
                set.add(tuple);
            }
        }
        return set;
    }

    /** A value as a number; a member or tuple reads its cell (the current cell with those members). */
    private BigDecimal number(Object value, Map<String, MemberImpl> at) {
        if (isMembers(value) && !(value instanceof List)) {
            Map<String, MemberImpl> there = new LinkedHashMap<>(at);
            there.putAll(tuple(value));
            return (BigDecimal) value(there);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return decimal(value);
    }

    private boolean truth(Object value, Map<String, MemberImpl> at) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        BigDecimal number = number(value, at);
        return number != null && number.signum() != 0;
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A parsed expression: kind, its text (number, name, operator or function) and its operands. */
    private static final class Node {
        final String kind;
        final String text;
        final List<Node> args;

        Node(String kind, String text, List<Node> args) {
            this.kind = kind;
            this.text = text;
            this.args = args;
        }
    }

    /** Reads MDX text: tokens are `names`, [names], 'strings' or "strings", numbers, words and symbols. */
    private static final class Parser {
        private static final List<String> SYMBOLS = Arrays.asList("->", "<>", "<=", ">=", "==", "&&", "||",
                "(", ")", "{", "}", ",", "*", "/", "+", "-", "^", "=", "<", ">", ".");
        private final String text;
        private int pos;
        private String type;
        private String token;

        Parser(String text) {
            this.text = text;
            next();
        }

        void next() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                type = "end";
                token = "";
                return;
            }
            char c = text.charAt(pos);
            int start = pos;
            if (c == '`' || c == '[' || c == '"' || c == '\'') {
                char close = c == '[' ? ']' : c;
                int end = text.indexOf(close, pos + 1);
                if (end < 0) {
                    throw new OlapException("MDX: unclosed " + c + " in " + text, null);
                }
                type = c == '`' || c == '[' ? "name" : "str";
                token = text.substring(pos + 1, end);
                pos = end + 1;
            } else if (Character.isDigit(c)) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                type = "num";
                token = text.substring(start, pos);
            } else if (Character.isLetter(c) || c == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                type = "word";
                token = text.substring(start, pos);
            } else {
                for (String symbol : SYMBOLS) {
                    if (text.startsWith(symbol, pos)) {
                        type = "sym";
                        token = symbol;
                        pos += symbol.length();
                        return;
                    }
                }
                throw new OlapException("MDX: unexpected " + c + " in " + text, null);
            }
        }

        boolean symbol(String symbol) {
            if ("sym".equals(type) && token.equals(symbol)) {
                next();
                return true;
            }
            return false;
        }

        boolean word(String word) {
            if ("word".equals(type) && token.equalsIgnoreCase(word)) {
                next();
                return true;
            }
            return false;
        }

        void expectWord(String word) {
            if (!word(word)) {
                throw new OlapException("MDX: " + word + " expected at '" + token + "' in " + text, null);
            }
        }

        Node expr() {
            Node left = and();
            while (symbol("||") || word("OR")) {
                left = new Node("bin", "OR", Arrays.asList(left, and()));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (symbol("&&") || word("AND")) {
                left = new Node("bin", "AND", Arrays.asList(left, not()));
            }
            return left;
        }

        private Node not() {
            if (word("NOT")) {
                return new Node("not", "NOT", Collections.singletonList(not()));
            }
            Node left = add();
            for (String op : Arrays.asList("=", "==", "<>", ">", ">=", "<", "<=")) {
                if (symbol(op)) {
                    return new Node("bin", op, Arrays.asList(left, add()));
                }
            }
            return left;
        }

        private Node add() {
            Node left = mul();
            for (String op = token; symbol("+") || symbol("-"); op = token) {
                left = new Node("bin", op, Arrays.asList(left, mul()));
            }
            return left;
        }

        private Node mul() {
            Node left = power();
            for (String op = token; symbol("*") || symbol("/"); op = token) {
                left = new Node("bin", op, Arrays.asList(left, power()));
            }
            return left;
        }

        private Node power() {
            Node left = unary();
            while (symbol("^")) {
                left = new Node("bin", "^", Arrays.asList(left, unary()));
            }
            return left;
        }

        private Node unary() {
            if (symbol("-")) {
                return new Node("neg", "-", Collections.singletonList(unary()));
            }
            Node node = primary();
            while ("sym".equals(type) && (".".equals(token) || "->".equals(token))) {
                next();
                String segment = token;
                boolean quoted = "name".equals(type);
                next();
                List<Node> args = new ArrayList<>(Collections.singletonList(node));
                if (!quoted && symbol("(")) {
                    args.addAll(list(")"));
                }
                node = new Node(quoted ? "member" : "method", segment, args);
            }
            return node;
        }

        private Node primary() {
            String kind = type;
            String value = token;
            if ("sym".equals(kind) && ("(".equals(value) || "{".equals(value))) {
                next();
                return new Node("(".equals(value) ? "paren" : "brace", value, list("(".equals(value) ? ")" : "}"));
            }
            if ("end".equals(kind) || "sym".equals(kind)) {
                throw new OlapException("MDX: unexpected '" + value + "' in " + text, null);
            }
            next();
            if ("word".equals(kind) && symbol("(")) {
                return new Node("fn", value, list(")"));
            }
            if ("word".equals(kind) && "null".equalsIgnoreCase(value)) {
                return new Node("null", value, Collections.emptyList());
            }
            return new Node("word".equals(kind) ? "name" : kind, value, Collections.emptyList());
        }

        /** Expressions separated by commas up to the closing symbol. */
        private List<Node> list(String close) {
            List<Node> items = new ArrayList<>();
            if (!symbol(close)) {
                do {
                    items.add(expr());
                } while (symbol(","));
                if (!symbol(close)) {
                    throw new OlapException("MDX: " + close + " expected at '" + token + "' in " + text, null);
                }
            }
            return items;
        }
    }
}
