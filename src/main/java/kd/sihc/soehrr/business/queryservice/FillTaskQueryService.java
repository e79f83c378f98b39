package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据填报任务查询服务
 */
public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 按id查询填报任务，没有时为 null
     */
    public DynamicObject queryFillTask(Long id) {
        return FILL_TASK_HELPER.loadSingle(id);
    }

    /**
     * 按id批量查询填报任务
     */
    public DynamicObject[] queryFillTasks(Object[] ids) {
        return FILL_TASK_HELPER.query("id,hatchsolution,taskstatus,billstatus,disunit.name,exeunit.name",
            new QFilter[] {new QFilter("id", QCP.in, ids)});
    }

    /**
     * 这些id中任务状态在 taskStatuses 内的填报任务
     */
    public DynamicObject[] queryCertificateById(List<Long> ids, List<String> taskStatuses) {
        return FILL_TASK_HELPER.query("id,taskstatus,billstatus",
            new QFilter[] {new QFilter("id", QCP.in, ids), new QFilter("taskstatus", QCP.in, taskStatuses)});
    }
}
