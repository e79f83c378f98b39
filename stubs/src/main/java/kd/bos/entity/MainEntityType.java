// Stand-in for the host platform's main entity type: the header type and all its entry and sub-entry types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String alias, String pkAlias, String dbRouteKey) {
        super(name, alias, pkAlias, null, dbRouteKey);
        allEntities.put(name, this);
    }

    /** the header first, then the entries and sub-entries in metadata order, by name */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
