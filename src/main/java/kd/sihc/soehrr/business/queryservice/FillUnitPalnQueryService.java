package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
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
}
