// Stand-in for the host HR layer's data service of one entity: loads, saves and deletes rows of host.Store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Meta;
import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** a new row of the entity, not stored */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }

    /** the first stored row matching the filters, or null */
    public DynamicObject loadDynamicObject(QFilter... filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** saves the rows (new rows get their ids); returns their ids */
    public Object[] save(DynamicObject... rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Store.save(rows[i]).getPkValue();
            Out.line("[saved] " + entityName + " " + ids[i]);
        }
        return ids;
    }

    /** deletes the rows matching the filters */
    public void deleteByFilter(QFilter... filters) {
        for (DynamicObject row : Store.query(entityName, filters)) {
            Store.delete(entityName, row.getPkValue());
            Out.line("[deleted] " + entityName + " " + row.getPkValue());
        }
    }
}
