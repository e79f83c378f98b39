// Stand-in for the host platform's permission service: business units from the grant list (dimension "org").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Grants;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        List<Long> ids = Grants.orgs("org");
        return new HasPermOrgResult(ids == null, ids == null ? new ArrayList<>() : ids);
    }
}
