// Stand-in for the host platform's query filter: a property condition, or an and/or of them parsed by of(), tested on records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|<=|>=|<>|!=|=|<|>|'[^']*'|[\\w.]+)");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> children;
    private final boolean or;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, false);
    }

    private QFilter(String property, String cp, Object value, List<QFilter> children, boolean or) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.children = children;
        this.or = or;
    }

    /** Parses "(a = 1 and b = 'x') or c != 2"; an empty expression matches nothing. */
    public static QFilter of(String expression) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(expression);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        if (tokens.isEmpty()) {
            return new QFilter(null, null, null, new ArrayList<>(), true);
        }
        int[] position = {0};
        return parseOr(tokens, position);
    }

    private static QFilter parseOr(List<String> tokens, int[] position) {
        List<QFilter> terms = new ArrayList<>();
        terms.add(parseAnd(tokens, position));
        while (position[0] < tokens.size() && "or".equalsIgnoreCase(tokens.get(position[0]))) {
            position[0]++;
            terms.add(parseAnd(tokens, position));
        }
        return terms.size() == 1 ? terms.get(0) : new QFilter(null, null, null, terms, true);
    }

    private static QFilter parseAnd(List<String> tokens, int[] position) {
        List<QFilter> factors = new ArrayList<>();
        factors.add(parseFactor(tokens, position));
        while (position[0] < tokens.size() && "and".equalsIgnoreCase(tokens.get(position[0]))) {
            position[0]++;
            factors.add(parseFactor(tokens, position));
        }
        return factors.size() == 1 ? factors.get(0) : new QFilter(null, null, null, factors, false);
    }

    private static QFilter parseFactor(List<String> tokens, int[] position) {
        if ("(".equals(tokens.get(position[0]))) {
            position[0]++;
            QFilter inner = parseOr(tokens, position);
            position[0]++;
            return inner;
        }
        String name = tokens.get(position[0]++);
        String operator = tokens.get(position[0]++);
        String literal = tokens.get(position[0]++);
        Object parsed;
        if (literal.startsWith("'")) {
            parsed = literal.substring(1, literal.length() - 1);
        } else if ("null".equalsIgnoreCase(literal)) {
            parsed = null;
        } else if (literal.matches("-?\\d+")) {
            parsed = Long.parseLong(literal);
        } else {
            parsed = literal;
        }
        return new QFilter(name, operator, parsed);
    }

    /** Whether the record meets this condition. */
    public boolean test(DynamicObject record) {
        if (children != null) {
            return or ? children.stream().anyMatch(child -> child.test(record))
                    : children.stream().allMatch(child -> child.test(record));
        }
        Object actual = record.get(property);
        switch (cp) {
            case "=":
                return DataStore.equal(actual, value);
            case "!=":
            case "<>":
                return !DataStore.equal(actual, value);
            case "in":
                return DataStore.contains(value, actual);
            case "not in":
                return !DataStore.contains(value, actual);
            case "<":
                return actual != null && value != null && DataStore.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && DataStore.compare(actual, value) <= 0;
            case ">":
                return actual != null && value != null && DataStore.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && DataStore.compare(actual, value) >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    @Override
    public String toString() {
        return children == null ? property + " " + cp + " " + value : children.toString();
    }
}
