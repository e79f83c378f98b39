// Stand-in for the host platform's database: one in-memory store, rows by entity number,
// ids from one sequence. Every query/save/delete helper of the stand-in reads and writes it.
package host;

import java.util.ArrayList;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static long seq = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        ROWS.clear();
        seq = 100000L;
    }

    public static synchronized long genId() {
        return ++seq;
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null && id.toString().matches("-?\\d{1,18}")) {
            return Long.parseLong(id.toString());
        }
        return id;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** saves the object (and new ids for it and its entry rows); returns the object itself */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), SerializationUtils.clone(obj));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.values().get("id");
        if (id == null || Long.valueOf(0L).equals(key(id))) {
            obj.set("id", genId());
        } else if (key(id) instanceof Long && (Long) key(id) > seq && (Long) key(id) < 1000000000L) {
            seq = (Long) key(id);
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                Meta.Field f = obj.getDataEntityType().getField(e.getKey());
                if (f == null || f.isEntry()) {
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        return ref(entity, pk, 3);
    }

    /** a reference to a row: a fresh copy from the store, or an empty row with only its id */
    public static synchronized DynamicObject ref(String entity, Object pk) {
        DynamicObject row = ref(entity, pk, 2);
        if (row == null) {
            row = new DynamicObject(Meta.type(entity));
            row.set("id", key(pk));
        }
        return row;
    }

    private static DynamicObject ref(String entity, Object pk, int depth) {
        DynamicObject row = table(entity).get(key(pk));
        if (row == null) {
            return null;
        }
        row = SerializationUtils.clone(row);
        refresh(row, depth);
        return row;
    }

    private static void refresh(DynamicObject row, int depth) {
        if (depth <= 0) {
            return;
        }
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Meta.Field f = row.getDataEntityType().getField(e.getKey());
            Object v = e.getValue();
            if (f != null && "basedata".equals(f.type) && f.entity != null && v instanceof DynamicObject) {
                DynamicObject fresh = ref(f.entity, ((DynamicObject) v).getPkValue(), depth - 1);
                if (fresh != null) {
                    e.setValue(fresh);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject sub : (DynamicObjectCollection) v) {
                    refresh(sub, depth);
                }
            }
        }
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : new ArrayList<>(table(entity).keySet())) {
            DynamicObject row = load(entity, pk);
            if (QFilter.testAll(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    public static synchronized List<DynamicObject> query(String entity, Collection<QFilter> filters) {
        return query(entity, filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]));
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(ROWS.keySet());
    }

    /** sorts rows by an order text such as "modifytime desc, number" */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(w[0]), b.get(w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }
}
