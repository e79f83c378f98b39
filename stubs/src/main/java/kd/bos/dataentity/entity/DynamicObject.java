// Stand-in for the host platform's DynamicObject: values by property name, dotted paths
// (org.name), "<field>_id" for a reference's id, entries and multi-basedata rows typed by host.Meta.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;

    public DynamicObject() {
        this(new DynamicObjectType("row"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getField(name) != null || "id".equals(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Meta.Field field = type.getField(name);
        if (field != null) {
            Object init = initial(field);
            if (init != null) {
                values.put(name, init);
            }
            return init;
        }
        if (name.endsWith("_id") && (values.containsKey(cut(name)) || type.getField(cut(name)) != null)) {
            Object ref = get(cut(name));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return "id".equals(name) ? getPkValue() : null;
    }

    private static String cut(String name) {
        return name.substring(0, name.length() - 3);
    }

    private Object initial(Meta.Field field) {
        if (field.isEntry() || "mulbasedata".equals(field.type)) {
            Map<String, Meta.Field> inner = field.fields;
            if ("mulbasedata".equals(field.type)) {
                inner = new LinkedHashMap<>();
                Meta.Field ref = new Meta.Field("fbasedataid", "basedata");
                ref.entity = field.entity;
                inner.put("fbasedataid", ref);
            }
            return new DynamicObjectCollection(new DynamicObjectType(field.name, inner), this);
        }
        if (field.dflt != null) {
            return field.dflt;
        }
        if ("boolean".equals(field.type)) {
            return Boolean.FALSE;
        }
        if ("decimal".equals(field.type)) {
            return BigDecimal.ZERO;
        }
        if ("integer".equals(field.type)) {
            return 0;
        }
        if ("long".equals(field.type)) {
            return 0L;
        }
        return null;
    }

    /**
     * In this stub the index counts values in the order they were first stored, while the platform
     * indexes the object's type properties.
     */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        Meta.Field field = type.getField(name);
        if (field == null && name.endsWith("_id") && type.getField(cut(name)) != null) {
            set(cut(name), value);
            return;
        }
        if (field != null && value != null && !(value instanceof DynamicObject)
                && ("basedata".equals(field.type)) && field.entity != null) {
            value = Store.ref(field.entity, value);
        }
        if (field != null && "mulilang".equals(field.type) && (value instanceof String
                || value instanceof LocaleString && !(value instanceof OrmLocaleValue))) {
            value = new OrmLocaleValue(value.toString());
        }
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(name, value);
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState(type);
        }
        return state;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
