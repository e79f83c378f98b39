// Stand-in for the host platform's sub-entry type: rows of an entry row, a table keyed by FDETAILID with FENTRYID.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String alias, String pkAlias, IDataEntityType parent, String dbRouteKey) {
        super(name, alias, pkAlias, parent, dbRouteKey);
    }
}
