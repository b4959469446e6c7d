// Stand-in for the host platform: a query condition that really filters entities in memory (=, <>, !=, in, not in, like, >, >=, <, <=, is null, is not null, and/or, dotted reference paths).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds one condition (property, compare type, value) with a chain of and/or nests, and checks it
 * against in-memory entities. test folds the nests strictly left to right, so a.and(b).or(c) means
 * (a and b) or c. matchesSelf walks the dotted path to every value it reaches, or a single null if
 * it reaches none, and passes when any value compares true; for !=, <>, not in and not like it
 * passes when any value fails the positive test. Values are compared by primary key, then as
 * booleans, dates, BigDecimal numbers or text. toSerializedString and fromSerializedString
 * round-trip through a JSON map, which DataEntityCacheManager uses as its cache key.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** A copy of this condition with copies of its nests. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** True when the entity meets this condition and its and/or nests, taken left to right. */
    public boolean test(DynamicObject entity) {
        boolean result = matchesSelf(entity);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.op) ? result || nest.filter.test(entity) : result && nest.filter.test(entity);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject entity) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(entity)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesSelf(DynamicObject entity) {
        if ("1".equals(property) && "=".equals(cp)) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> found = new ArrayList<>();
        resolve(entity, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        for (Object actual : found) {
            boolean match = compare(actual);
            if (negative ? !match : match) {
                return true;
            }
        }
        return false;
    }

    /** Walks a dotted path; entries give one value per row, references their own properties. */
    public static void resolve(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current instanceof DynamicObject ? ((DynamicObject)current).getPkValue() : current);
            return;
        }
        if (current instanceof Collection) {
            for (Object row : (Collection<?>)current) {
                resolve(row, path, index, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject entity = (DynamicObject)current;
        IDataEntityProperty prop = entity.getDynamicObjectType().findProperty(path[index]);
        if (prop == null) {
            if (index == 0 && path.length > 1 && path[0].equalsIgnoreCase(entity.getDynamicObjectType().getName())) {
                resolve(entity, path, 1, found);
            }
            return;
        }
        Object next = entity.get(prop);
        if (index == path.length - 1 && next instanceof Collection) {
            // a multi-value field compares each of its values
            for (Object row : (Collection<?>)next) {
                found.add(row instanceof DynamicObject && ((DynamicObject)row).containsProperty("fbasedataid")
                        ? pk(((DynamicObject)row).get("fbasedataid")) : pk(row));
            }
            return;
        }
        resolve(next, path, index + 1, found);
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object one : values(value)) {
                    if (same(actual, one)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return actual != null && like(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
            case "is null":
                return actual == null || "".equals(actual) || (actual instanceof Number && ((Number)actual).longValue() == 0);
            case "is not null":
                return !(actual == null || "".equals(actual));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>)value;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    static boolean same(Object actual, Object expected) {
        actual = pk(actual);
        expected = pk(expected);
        if (actual == null || expected == null) {
            return actual == expected || "".equals(actual) || "".equals(expected);
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return bool(actual) == bool(expected);
        }
        if (actual instanceof Date || expected instanceof Date) {
            return order(actual, expected) == 0;
        }
        BigDecimal a = number(actual), b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return String.valueOf(actual).equals(String.valueOf(expected));
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean)value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String)value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String)value);
        }
        return null;
    }

    private static long time(Object value) {
        return value instanceof Date ? ((Date)value).getTime() : ((Number)value).longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object actual, Object expected) {
        actual = pk(actual);
        expected = pk(expected);
        if (actual == null) {
            return expected == null ? 0 : -1;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return Long.compare(time(actual), time(expected));
        }
        BigDecimal a = number(actual), b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return ((Comparable)String.valueOf(actual)).compareTo(String.valueOf(expected));
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("p", property);
        map.put("c", cp);
        map.put("v", value instanceof Date ? Collections.singletonMap("date", ((Date)value).getTime()) : value);
        List<Map<String, Object>> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            Map<String, Object> one = nest.filter.toMap();
            one.put("op", nest.op);
            list.add(one);
        }
        map.put("n", list);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject map) {
        Object value = map.get("v");
        if (value instanceof JSONObject && ((JSONObject)value).containsKey("date")) {
            value = new Date(((JSONObject)value).getLongValue("date"));
        } else if (value instanceof JSONArray) {
            value = ((JSONArray)value).toArray();
        }
        QFilter filter = new QFilter(map.getString("p"), map.getString("c"), value);
        JSONArray list = map.getJSONArray("n");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject one = list.getJSONObject(i);
            filter.nests.add(new QFilterNest(one.getString("op"), fromMap(one)));
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " "
                + (value != null && value.getClass().isArray() ? values(value) : literal(value)));
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return text.toString();
    }

    /** A value as the condition's text shows it: text and times quoted ('yyyy-MM-dd HH:mm:ss'), numbers bare. */
    private static Object literal(Object value) {
        if (value instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value) + "'";
        }
        return value instanceof String ? "'" + value + "'" : value;
    }

    /** One and/or link to a nested condition. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
