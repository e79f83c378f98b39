// Stand-in for the host platform's entry type: the rows of an entry, a table keyed by FENTRYID with the header's FID.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {
    public EntryType(String name, String alias, String pkAlias, IDataEntityType parent, String dbRouteKey) {
        super(name, alias, pkAlias, parent, dbRouteKey);
    }
}
