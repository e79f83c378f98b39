// Stand-in for the host HR layer's data helper of one entity: query, load and save rows in host.Store
// (rows come back whole, whatever properties are asked for).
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

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        Store.sort(rows, orderBys);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.exists(entityName, pk) ? Store.load(entityName, pk) : null;
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return queryOne(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return query(null, filters);
    }

    public Object[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    /** deletes the rows matching the filters */
    public void deleteByFilter(QFilter... filters) {
        for (DynamicObject row : Store.query(entityName, filters)) {
            Store.delete(entityName, row.getPkValue());
            Out.line("[deleted] " + entityName + " " + row.getPkValue());
        }
    }
}
