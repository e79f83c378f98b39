// Host stand-in: the grant list the permission helpers answer from. A script narrows one dimension
// (fillunits, disunit: admin orgs by field; org: business units) with rows of entity perm_grant,
// e.g. `data perm_grant {"dim":"fillunits","orgs":[100003]}`; a dimension without a row is granted in full.
// Rows {"dim":"permitem","entity":..,"items":[..]} narrow the permission items held on an entity.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Grants {
    private Grants() {
    }

    /** the org ids granted in the dimension, or null when all are granted */
    public static List<Long> orgs(String dim) {
        List<DynamicObject> rows = Store.query("perm_grant", new QFilter("dim", "=", dim));
        if (rows.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (Object id : (Collection<?>) row.get("orgs")) {
                ids.add((Long) Store.key(id));
            }
        }
        return ids;
    }

    /** whether the permission item of the entity is held: without a permitem row for the entity all are */
    public static boolean item(String entity, String permItem) {
        List<DynamicObject> rows = Store.query("perm_grant", new QFilter("dim", "=", "permitem"),
                new QFilter("entity", "=", entity));
        return rows.isEmpty() || rows.stream().anyMatch(r -> ((Collection<?>) r.get("items")).contains(permItem));
    }
}
