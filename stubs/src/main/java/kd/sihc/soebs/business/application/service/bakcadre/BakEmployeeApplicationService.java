// Stand-in for another application's employee service: employees in service, and the employees
// an administrative unit covers with its subordinate units (rows of hrpi_employeef7query with
// "adminorg" and "businessstatus", "1" = in service).
package kd.sihc.soebs.business.application.service.bakcadre;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BakEmployeeApplicationService {
    private static final HRBaseServiceHelper EMPLOYEE = new HRBaseServiceHelper("hrpi_employeef7query");
    private static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorghr");

    /** the employees among the ids who are in service, for notifying the unit */
    public List<DynamicObject> filterEmployee(Long orgId, List<Long> employeeIds) {
        QFilter filter = new QFilter("id", QCP.in, employeeIds).and("businessstatus", QCP.equals, "1");
        return Arrays.asList(EMPLOYEE.loadDynamicObjectArray(filter.toArray()));
    }

    /** the filter of employees in service in the unit or one of its subordinate units; null for an unknown unit */
    public QFilter matchDataRuleForIncludesub(Long orgId) {
        DynamicObject org = ADMIN_ORG.loadSingle(orgId);
        if (org == null) {
            return null;
        }
        List<Object> units = Arrays.stream(ADMIN_ORG.query("id",
                new QFilter("sortcode", "like", org.getString("sortcode") + "%").toArray()))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        return new QFilter("adminorg", QCP.in, units).and("businessstatus", QCP.equals, "1");
    }
}
