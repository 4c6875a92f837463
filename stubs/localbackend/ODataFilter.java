/*
 * Part of the local backend (see LocalBackend): evaluates an OData $filter on the rows it holds. It knows the
 * comparisons eq, ne, gt, ge, lt, le, the words and, or, not, parentheses, and the literals 'text', numbers,
 * true, false, null and datetime'...'. Dates compare as ISO text; a row's missing field is null.
 */
package localbackend;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ODataFilter {

    /**
     * Only comparisons and the words and, or and not are parsed. OData also defines functions such
     * as startswith and substringof, and arithmetic such as add and mod, which this stub rejects
     * with IllegalArgumentException. A comma never tokenizes, so a two-argument call fails in the
     * constructor, and "add" in operator position fails as an unknown operator.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|datetime'[^']*'|guid'[^']*'|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?[mMdDlL]?|[A-Za-z_][A-Za-z0-9_/.]*)");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private JSONObject row;

    private ODataFilter(String filter) {
        Matcher m = TOKEN.matcher(filter);
        int at = 0;
        while (at < filter.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (filter.substring(at).trim().length() > 0) {
            throw new IllegalArgumentException("Bad $filter near: " + filter.substring(at));
        }
    }

    /** The rows that match; all of them for an empty filter. */
    public static JSONArray apply(JSONArray rows, String filter) {
        if (filter == null || filter.trim().length() == 0) {
            return rows;
        }
        ODataFilter parsed = new ODataFilter(filter);
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject candidate = rows.optJSONObject(i);
            if (candidate != null && parsed.matches(candidate)) {
                result.put(candidate);
            }
        }
        return result;
    }

    public static boolean matches(JSONObject row, String filter) {
        return filter == null || filter.trim().length() == 0 || new ODataFilter(filter).matches(row);
    }

    private boolean matches(JSONObject candidate) {
        row = candidate;
        pos = 0;
        boolean result = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("Bad $filter at: " + tokens.get(pos));
        }
        return result;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean or() {
        boolean value = and();
        while ("or".equals(peek())) {
            pos++;
            value = and() | value;
        }
        return value;
    }

    private boolean and() {
        boolean value = not();
        while ("and".equals(peek())) {
            pos++;
            value = not() & value;
        }
        return value;
    }

    private boolean not() {
        if ("not".equals(peek())) {
            pos++;
            return !not();
        }
        if ("(".equals(peek())) {
            pos++;
            boolean value = or();
            pos++;
            return value;
        }
        Object left = operand(tokens.get(pos++));
        String op = tokens.get(pos++);
        Object right = operand(tokens.get(pos++));
        int cmp = compare(left, right);
        switch (op) {
            case "eq": return cmp == 0;
            case "ne": return cmp != 0;
            case "gt": return cmp != Integer.MIN_VALUE && cmp > 0;
            case "ge": return cmp != Integer.MIN_VALUE && cmp >= 0;
            case "lt": return cmp != Integer.MIN_VALUE && cmp < 0;
            case "le": return cmp != Integer.MIN_VALUE && cmp <= 0;
            default: throw new IllegalArgumentException("Unknown operator " + op);
        }
    }

    private Object operand(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.startsWith("datetime'") || token.startsWith("guid'")) {
            return token.substring(token.indexOf('\'') + 1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            return Double.valueOf(token.replaceAll("[mMdDlL]$", ""));
        }
        switch (token) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                Object value = row;
                for (String part : token.split("/")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
                }
                return value == JSONObject.NULL ? null : value;
        }
    }

    /** 0 when equal; MIN_VALUE when the two cannot be ordered. */
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : Integer.MIN_VALUE;
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(left.toString()), Double.parseDouble(right.toString()));
            } catch (NumberFormatException e) {
                return Integer.MIN_VALUE;
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return left.toString().equalsIgnoreCase(right.toString()) ? 0 : 1;
        }
        return left.toString().compareTo(right.toString());
    }
}
