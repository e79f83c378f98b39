// Stand-in for the host platform's runtime entity type: name and typed fields (from host.Meta) of a
// DynamicObject; for the template export tool also its table (alias), primary key, parent and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    /** field name to field meta (type, referenced entity, sub fields) */
    private final Map<String, Meta.Field> fields;
    private String alias;
    private transient IDataEntityProperty primaryKey;
    private transient IDataEntityType parent;
    private final transient List<IDataEntityProperty> properties = new ArrayList<>();

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>());
    }

    public DynamicObjectType(String name, Map<String, Meta.Field> fields) {
        this.name = name;
        this.fields = fields == null ? new LinkedHashMap<>() : fields;
    }

    public DynamicObjectType(String name, String alias, String pkAlias, IDataEntityType parent) {
        this(name);
        this.alias = alias;
        this.parent = parent;
        this.primaryKey = new DynamicSimpleProperty("id", pkAlias);
        properties.add(primaryKey);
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

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    /** the properties, the primary key first */
    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
