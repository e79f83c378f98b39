// Stand-in for the host platform's runtime entity type: name, table (alias), primary key, parent and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final IDataEntityProperty primaryKey;
    private final IDataEntityType parent;
    private final List<IDataEntityProperty> properties = new ArrayList<>();

    public DynamicObjectType(String name, String alias, String pkAlias, IDataEntityType parent) {
        this.name = name;
        this.alias = alias;
        this.parent = parent;
        this.primaryKey = new DynamicSimpleProperty("id", pkAlias);
        properties.add(primaryKey);
    }

    @Override
    public String getName() {
        return name;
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
