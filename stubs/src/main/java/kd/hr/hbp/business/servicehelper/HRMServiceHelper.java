// Stand-in for the host HR layer's service dispatcher: the data-permission service answers
// getEntityDimValue from the grant list (host.Grants); other services are not here.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import host.Grants;
import kd.hr.hbp.common.model.DimValueResult;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    /** args of getEntityDimValue: userId, app, entity, permission item, dimension field */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("getEntityDimValue".equals(method)) {
            List<Long> ids = Grants.orgs((String) args[4]);
            Set<String> values = new TreeSet<>();
            if (ids != null) {
                ids.forEach(id -> values.add(String.valueOf(id)));
            }
            return new DimValueResult(ids == null, values);
        }
        throw new UnsupportedOperationException(service + "." + method + " is not in the stand-in");
    }

    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invokeBizService("hrmp", app, service, method, args);
    }
}
