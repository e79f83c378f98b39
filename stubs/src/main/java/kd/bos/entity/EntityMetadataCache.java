// Stand-in for the host platform's entity metadata cache: the entity types with their tables and columns, from the
// project's metadata (host.Meta: "tables" maps the entity and its entries to tables, a field's "alias" is its column).
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public final class EntityMetadataCache {
    /** the database route of this application's tables */
    private static final String DB_ROUTE = "sihc";

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        Meta meta = Meta.ofEntity(entityName);
        Map<String, String> tables = meta == null ? Collections.emptyMap() : meta.tables;
        MainEntityType main = new MainEntityType(entityName, tables.get(entityName), "FID", DB_ROUTE);
        addProperties(main, main, Meta.type(entityName).getFields(), tables);
        return main;
    }

    private static void addProperties(MainEntityType main, EntityType type, Map<String, Meta.Field> fields,
            Map<String, String> tables) {
        for (Meta.Field f : fields.values()) {
            if (f.isEntry()) {
                EntityType entry = "subentry".equals(f.type)
                    ? new SubEntryType(f.name, tables.get(f.name), "FDETAILID", type, DB_ROUTE)
                    : new EntryType(f.name, tables.get(f.name), "FENTRYID", type, DB_ROUTE);
                main.getAllEntities().put(f.name, entry);
                addProperties(main, entry, f.fields, tables);
            } else {
                type.getProperties().add(new DynamicSimpleProperty(f.name, f.alias));
            }
        }
    }
}
