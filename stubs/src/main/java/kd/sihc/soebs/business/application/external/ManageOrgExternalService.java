// Stand-in for another application's org service: the current user's first HR business unit is the
// first bos_org row the grant list allows (dimension "org").
package kd.sihc.soebs.business.application.external;

import java.util.List;

import host.Grants;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class ManageOrgExternalService {
    private ManageOrgExternalService() {
    }

    public static DynamicObject getCurrentUserFirstHrBu() {
        List<Long> granted = Grants.orgs("org");
        for (DynamicObject org : Store.query("bos_org")) {
            if (granted == null || granted.contains(Store.key(org.getPkValue()))) {
                return org;
            }
        }
        return null;
    }
}
