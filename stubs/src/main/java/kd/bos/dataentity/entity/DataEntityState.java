// Stand-in for the host platform's state of a data entity: the properties the user has changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    public DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            bizChanged.add(property);
        } else {
            bizChanged.remove(property);
        }
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : bizChanged) {
            IDataEntityProperty p = type.getProperty(name);
            list.add(p != null ? p : new host.Meta.Field(name, "text"));
        }
        return list;
    }
}
