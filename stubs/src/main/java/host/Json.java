// Host stand-in: turns the script's JSON into stored rows and model values, and rows into printable JSON.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class Json {
    private Json() {
    }

    public static Date date(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /** a row of the entity filled from the JSON object (references by id, entries as arrays) */
    public static DynamicObject row(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (String key : json.keySet()) {
            row.set(key, value(type.getField(key), json.get(key), row));
        }
        return row;
    }

    /** a script value for a field: ids stay ids (the object resolves them), dates parsed, entries built */
    public static Object value(Meta.Field f, Object v, DynamicObject parent) {
        if (v instanceof JSONObject) {
            DynamicObjectType t = f != null && f.entity != null ? Meta.type(f.entity) : new DynamicObjectType("row");
            return row(t, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            if (f != null && f.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(f.name, f.fields), parent);
                for (Object o : arr) {
                    rows.add(row(rows.getDynamicObjectType(), (JSONObject) o));
                }
                return rows;
            }
            if (f != null && "mulbasedata".equals(f.type)) {
                DynamicObject holder = new DynamicObject(parent.getDataEntityType());
                DynamicObjectCollection rows = holder.getDynamicObjectCollection(f.name);
                for (Object o : arr) {
                    rows.addNew().set("fbasedataid", Store.ref(f.entity, o));
                }
                return rows;
            }
            if (!arr.isEmpty() && arr.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(f == null ? "row" : f.name), parent);
                for (Object o : arr) {
                    rows.add(row(rows.getDynamicObjectType(), (JSONObject) o));
                }
                return rows;
            }
            return new ArrayList<>(arr);
        }
        if (f != null && v instanceof String && "date".equals(f.type)) {
            return date((String) v);
        }
        if (f != null && v instanceof Number && "decimal".equals(f.type)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Integer && f != null && ("basedata".equals(f.type) || "long".equals(f.type) || "id".equals(f.name))) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    /** printable form of a value: rows as objects, references as their id */
    public static Object plain(Object v, int depth) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.values().get("fbasedataid");
                list.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : plain(row, depth));
            }
            return list;
        }
        if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            if (depth > 0) {
                return row.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), depth + 1));
            }
            return map;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof ListSelectedRow) {
            return ((ListSelectedRow) v).getPrimaryKeyValue();
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, plain(x, depth)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o, depth));
            }
            return list;
        }
        return v;
    }

    public static String show(Object v) {
        Object plain = v instanceof DynamicObject || v instanceof DynamicObjectCollection ? plain(v, 0) : plain(v, 1);
        return plain instanceof String ? (String) plain : JSON.toJSONString(plain);
    }
}
