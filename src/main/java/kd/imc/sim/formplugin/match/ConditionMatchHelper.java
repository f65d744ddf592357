/*
 * Decides whether a bill satisfies a serialized filter condition. verify turns each filterRow into
 * a Boolean with matchRow, lays the results out with bracket and and/or tokens in one flat list,
 * and lets the nested Expression parser fold that list. matchRow gathers actual values by walking
 * the dotted field path with collect, and compare applies the row's operator through equal, order,
 * contains, like and isEmpty, which share one set of rules for blanks, numbers and dates.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 判断单据是否满足过滤条件（filter_tag）。过滤条件是序列化的 FilterCondition JSON：
 * filterRow 中每行有 leftBracket、fieldName、compareType、value（[{"value": ...}]）、rightBracket、logic，
 * compareType 是比较符（=、!=、<>、>、>=、<、<=、in、not in、like、not like、is null、is not null），
 * logic 连接下一行："0" 为并且，"1" 为或者，并且先于或者计算，括号分组。
 * fieldName 可带路径，如 "orgid.number"、"sim_original_bill_item.goodsname"，分录字段任一行满足即满足。
 */
public class ConditionMatchHelper {

    private ConditionMatchHelper() {
    }

    /**
     * 过滤条件为空或没有条件行时返回 true
     */
    public static boolean verify(String filterStr, DynamicObject bill) {
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        JSONArray rows = JSONObject.parseObject(filterStr).getJSONArray("filterRow");
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        // Example: rows with results true, false, false, where the first has leftBracket "(" and
        // logic "1" and the second has rightBracket ")" and logic "0", give ( true or false ) and
        // false, which folds to false.
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            addBrackets(tokens, row.getString("leftBracket"), '(');
            // Every row is evaluated before parsing, so an unknown compareType throws even in a
            // branch the and/or logic would not need.
            tokens.add(matchRow(row, bill));
            addBrackets(tokens, row.getString("rightBracket"), ')');
            if (i < rows.size() - 1) {
                // The last row's logic is ignored; "1" or "or" in any case gives or, and every
                // other value, null included, gives and.
                tokens.add("1".equals(row.getString("logic")) || "or".equalsIgnoreCase(row.getString("logic")) ? "or" : "and");
            }
        }
        return new Expression(tokens).parseOr();
    }

    /**
     * Only characters equal to the expected bracket count, so "((" adds two tokens and anything
     * else in the field is ignored.
     */
    private static void addBrackets(List<Object> tokens, String brackets, char bracket) {
        if (brackets == null) {
            return;
        }
        for (char c : brackets.toCharArray()) {
            if (c == bracket) {
                tokens.add(String.valueOf(c));
            }
        }
    }

    private static boolean matchRow(JSONObject row, DynamicObject bill) {
        String compareType = row.getString("compareType").trim().toLowerCase();
        List<Object> expected = new ArrayList<>();
        JSONArray values = row.getJSONArray("value");
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                expected.add(value instanceof JSONObject ? ((JSONObject) value).get("value") : value);
            }
        }
        List<Object> actuals = new ArrayList<>();
        collect(bill, row.getString("fieldName").split("\\."), 0, actuals);
        // With no values, for example an empty entry or a path through null, a single null is
        // compared, so "is null" succeeds and "=" succeeds only against a blank expected value.
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        // Any one value is enough: entry goodsname values A and B with "!=" A make the row true,
        // because B differs.
        for (Object actual : actuals) {
            if (compare(actual, compareType, expected)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            // A collection at any depth fans out: each entry row continues with the same index, so
            // an entry field adds one value per row.
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, out);
            }
            return;
        }
        if (index == path.length) {
            // At the end of the path a referenced object yields its primary key, so "orgid"
            // compares by id while "orgid.number" compares by number.
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, out);
        }
    }

    private static boolean compare(Object actual, String compareType, List<Object> expected) {
        // Only in and not in look past the first expected value.
        Object first = expected.isEmpty() ? null : expected.get(0);
        switch (compareType) {
            case "=":
                return equal(actual, first);
            case "!=":
            case "<>":
                return !equal(actual, first);
            case ">":
                return order(actual, first) > 0;
            case ">=":
                return order(actual, first) >= 0;
            case "<":
                // Only < and <= demand a non-null actual, because order ranks empty below
                // everything: a null actual against a non-blank value gives -1, so > and >=
                // already fail, while an actual of "" is non-null and still passes < against a
                // non-blank value.
                return actual != null && order(actual, first) < 0;
            case "<=":
                return actual != null && order(actual, first) <= 0;
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "like":
                return like(actual, first);
            case "not like":
                return !like(actual, first);
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            default:
                throw new IllegalArgumentException("unknown compareType " + compareType);
        }
    }

    private static boolean contains(List<Object> expected, Object actual) {
        for (Object value : expected) {
            if (equal(actual, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value.toString().trim());
    }

    private static boolean equal(Object actual, Object expected) {
        if (isEmpty(actual) || isEmpty(expected)) {
            return isEmpty(actual) && isEmpty(expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        // When both sides parse as numbers they compare by value, so "1.0" equals 1 even though
        // the texts differ.
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return text(actual, expected).equals(expected.toString());
    }

    /**
     * 日期按 yyyy-MM-dd HH:mm:ss 格式化并截取到条件值的长度，其他取文本
     */
    private static String text(Object actual, Object expected) {
        if (!(actual instanceof Date)) {
            return actual.toString();
        }
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) actual);
        // An expected value of ten characters compares only the yyyy-MM-dd part of the formatted
        // date.
        int len = expected.toString().length();
        return len < s.length() ? s.substring(0, len) : s;
    }

    /**
     * 数值按大小比较，其他按文本比较；空值小于任何值
     */
    private static int order(Object actual, Object expected) {
        if (isEmpty(actual) || isEmpty(expected)) {
            // Example: null against 5 gives -1, two blanks give 0, and a value against a blank
            // gives 1.
            return isEmpty(actual) ? (isEmpty(expected) ? 0 : -1) : 1;
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return text(actual, expected).compareTo(expected.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Strings are parsed after trimming; text that is not a number, and any other type such as
        // Date, gives null, so callers fall back to text.
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * like 的值不带 % 时按包含匹配，带 % 时 % 匹配任意字符
     */
    private static boolean like(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        String pattern = expected.toString();
        if (!pattern.contains("%")) {
            return actual.toString().contains(pattern);
        }
        // The whole pattern is quoted and each % closes and reopens the quote around .*, so other
        // regex characters stay literal and the entire value must match: "A%B" fits "AxB" but not
        // "xAB".
        String regex = Pattern.quote(pattern).replace("%", "\\E.*\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    /**
     * 布尔表达式：或者 := 并且 (or 并且)*，并且 := 因子 (and 因子)*，因子 := ( 或者 ) | 结果
     */
    private static class Expression {
        private final List<Object> tokens;
        private int pos;

        Expression(List<Object> tokens) {
            this.tokens = tokens;
        }

        boolean parseOr() {
            boolean result = parseAnd();
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                // The right operand is parsed before combining rather than inside ||, so pos
                // always moves past it even when the result is already true; parseAnd does the
                // same with &&.
                boolean next = parseAnd();
                result = result || next;
            }
            return result;
        }

        private boolean parseAnd() {
            boolean result = parseFactor();
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                boolean next = parseFactor();
                result = result && next;
            }
            return result;
        }

        private boolean parseFactor() {
            Object token = tokens.get(pos++);
            if ("(".equals(token)) {
                boolean result = parseOr();
                // A missing closing bracket is tolerated: the group simply ends with the tokens.
                if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                    pos++;
                }
                return result;
            }
            return (Boolean) token;
        }
    }
}
