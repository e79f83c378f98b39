/*
 * Loads and saves cycle collect plans through one shared helper: getAllPropertyTaskById loads the
 * full object by id, and update writes one object back.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 周期采集方案查询服务
 */
public class CycleCollectTaskQueryService {

    private static final HRBaseServiceHelper CYC_TASK_HELPER = new HRBaseServiceHelper("soehrr_cyccollecttask");

    /**
     * 按id加载周期采集方案的全部属性
     */
    public DynamicObject getAllPropertyTaskById(Long cycTaskId) {
        return CYC_TASK_HELPER.loadSingle(cycTaskId);
    }

    public void update(DynamicObject cycTask) {
        // The object is wrapped in a one-element array to fit the helper's batch update.
        CYC_TASK_HELPER.update(new DynamicObject[] {cycTask});
    }
}
