// Stand-in for the host platform's dynamic entity type; properties come from host.Meta.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    /** field name to field meta (type, referenced entity, sub fields) */
    private final Map<String, Meta.Field> fields;

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>());
    }

    public DynamicObjectType(String name, Map<String, Meta.Field> fields) {
        this.name = name;
        this.fields = fields == null ? new LinkedHashMap<>() : fields;
    }

    @Override
    public String getName() {
        return name;
    }

    public Meta.Field getField(String field) {
        return fields.get(field);
    }

    public Map<String, Meta.Field> getFields() {
        return fields;
    }

    public IDataEntityProperty getProperty(String field) {
        Meta.Field f = fields.get(field);
        return f != null ? f : (fields.isEmpty() || "id".equals(field) ? new Meta.Field(field, "text") : null);
    }
}
