// Stand-in for the host platform's query filter, evaluated on stored rows:
// =, !=, <>, >, >=, <, <=, in, not in, like, is null, is not null, and/or, dotted fields.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This stub evaluates the filter in memory against one stored row, whereas the platform's
     * QFilter is turned into a condition of a database query.
     */
    public boolean test(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(row) : result || f.test(row);
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        // In this stub a property of "1" matches every row whatever the operator and value, unlike
        // a database condition, where 1 compared with a value that fails the operator matches no
        // row.
        if (property == null || "1".equals(property)) {
            return true;
        }
        List<Object> candidates = values(row, property);
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        for (Object c : candidates) {
            boolean m = match(c);
            if (negative && !m) {
                return false;
            }
            if (!negative && m) {
                return true;
            }
        }
        return negative;
    }

    private boolean match(Object c) {
        switch (cp) {
            case "=":
                return eq(c, value);
            case "!=":
            case "<>":
                return !eq(c, value);
            case ">":
                return cmp(c, value) > 0;
            case ">=":
                return cmp(c, value) >= 0;
            case "<":
                return cmp(c, value) < 0;
            case "<=":
                return cmp(c, value) <= 0;
            case "in":
                return in(c);
            case "not in":
                return !in(c);
            case "like":
            case "ftlike":
                return like(c);
            case "not like":
                return !like(c);
            case "is null":
                return isEmpty(c);
            case "is not null":
                return !isEmpty(c);
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private boolean in(Object c) {
        for (Object v : items(value)) {
            if (eq(c, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object c) {
        if (c == null || value == null) {
            return false;
        }
        String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return c.toString().matches("(?s)" + regex);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean isEmpty(Object c) {
        return c == null || "".equals(c) || (c instanceof Number && ((Number) c).longValue() == 0L
                && !(c instanceof BigDecimal) && !(c instanceof Double));
    }

    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    /** every value the dotted path reaches (entries and multi-basedata rows fan out) */
    public static List<Object> values(Object row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject sub : (DynamicObjectCollection) node) {
                collect(sub, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (path.isEmpty()) {
            Object ref = obj.values().get("fbasedataid");
            out.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : obj.getPkValue());
            return;
        }
        if (obj.values().containsKey(path)) {
            Object v = obj.values().get(path);
            if (v instanceof DynamicObjectCollection) {
                collect(v, "", out);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        if ("id".equals(head) && rest.isEmpty()) {
            out.add(obj.getPkValue());
            return;
        }
        Object v = obj.get(head);
        if (rest.isEmpty() && !(v instanceof DynamicObjectCollection)) {
            out.add(v);
        } else if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            collect(v, rest, out);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
