package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据采集任务查询服务
 */
public class CollectTaskQueryService {

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 按id查询数据采集任务
     */
    public static DynamicObject getByTaskId(Long collectTaskId) {
        return COLLECT_TASK_HELPER.loadSingle(collectTaskId);
    }
}
