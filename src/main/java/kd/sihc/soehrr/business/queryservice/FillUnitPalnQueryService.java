/*
 * Looks up fill-unit plans. The classified query loads every plan for a report classification and
 * then prunes each plan's entry rows in memory, keeping only execution units whose sort code
 * starts with the issuing unit's sort code. A sort-code prefix keeps the issuing unit and those
 * below it.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报单位方案查询服务
 */
public class FillUnitPalnQueryService {

    private static final HRBaseServiceHelper FILL_UNIT_PLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");

    /**
     * 按主键查询填报单位方案
     */
    public DynamicObject queryOne(Object pkId) {
        return FILL_UNIT_PLAN_HELPER.loadSingle(pkId);
    }

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * 含该上报分类的填报单位方案，分录只保留下达单位及其下级的执行单位
     *
     * @param disUnitId 下达单位
     * @param reportClassifyId 上报分类
     */
    public DynamicObject[] queryFillUnitPlanByRptcls(long disUnitId, long reportClassifyId) {
        DynamicObject disUnit = ADMIN_ORG_HELPER.loadSingle(disUnitId);
        if (disUnit == null) {
            // An unknown issuing unit yields an empty array rather than every plan.
            return new DynamicObject[0];
        }
        DynamicObject[] plans = FILL_UNIT_PLAN_HELPER.loadDynamicObjectArray(
                new QFilter("reportclassify", QCP.equals, reportClassifyId).toArray());
        String sortCode = disUnit.getString("sortcode");
        // removeIf changes only the loaded entry collections; nothing is saved here.
        Arrays.stream(plans).forEach(plan -> plan.getDynamicObjectCollection("entryentity").removeIf(entry -> {
            DynamicObject exeUnit = entry.getDynamicObject("exeunit");
            // Rows without an execution unit or without its sort code are dropped; with issuer
            // "001", the codes "001" and "001002" are kept and "002" is dropped.
            return exeUnit == null || exeUnit.getString("sortcode") == null
                    || !exeUnit.getString("sortcode").startsWith(sortCode);
        }));
        return plans;
    }
}
