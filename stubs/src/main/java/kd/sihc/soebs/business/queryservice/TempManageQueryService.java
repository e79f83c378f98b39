// Stand-in for another application's template variables: rows of soebs_tempvariable
// (usescene id, fieldname, name), the variables a use scene offers.
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempManageQueryService {
    private static final HRBaseServiceHelper VARIABLE = new HRBaseServiceHelper("soebs_tempvariable");

    public DynamicObject[] getTempVariables(Long useSceneId) {
        return VARIABLE.query("fieldname,name", new QFilter("usescene", QCP.equals, useSceneId).toArray(), "fieldname");
    }

    public DynamicObject[] queryVariablesNameByField(String fieldName, Long useSceneId) {
        return VARIABLE.query("name", new QFilter("usescene", QCP.equals, useSceneId)
                .and("fieldname", QCP.equals, fieldName).toArray());
    }
}
