// Stand-in for the host platform's entity type (the header or an entry of an entity), read from the project's metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final String dbRouteKey;

    public EntityType(String name, String alias, String pkAlias, IDataEntityType parent, String dbRouteKey) {
        super(name, alias, pkAlias, parent);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** the localised-text table; the stand-in keeps localised text in the row itself, so there is none */
    public DynamicCollectionProperty getLocaleProperty() {
        return null;
    }
}
