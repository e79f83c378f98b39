// Stand-in for the host platform's permission service: business units from the grant list (dimension "org"),
// permission items of an entity from the grant list (dimension "permitem").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Grants;
import host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        List<Long> ids = Grants.orgs("org");
        List<Long> all = new ArrayList<>();
        if (ids == null) {
            Store.query("bos_org").forEach(org -> all.add((Long) Store.key(org.getPkValue())));
        }
        return new HasPermOrgResult(ids == null, ids == null ? all : ids);
    }

    /** whether the user holds the permission item of the entity */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return Grants.item(entity, permItem);
    }
}
