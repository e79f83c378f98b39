/*
 * Reads fill tasks as full objects through one shared helper: all tasks of a collect task through
 * the "solution" field, tasks by an id list, one task by id, and tasks by id restricted to a set
 * of task statuses.
 */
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
     * 采集任务下的所有填报任务
     */
    public DynamicObject[] queryALlFillTasks(Long collectTaskId) {
        // A fill task is linked to its collect task through the "solution" field.
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("solution", QCP.equals, collectTaskId).toArray());
    }

    /**
     * 按id查询填报任务
     */
    public DynamicObject[] queryFillTasks(Object[] fillTaskIds) {
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", QCP.in, fillTaskIds).toArray());
    }

    public DynamicObject queryFillTask(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    /**
     * 按id查询处于指定任务状态的填报任务
     */
    public DynamicObject[] queryCertificateById(List<Long> fillTaskIds, List<String> taskStatus) {
        // Both conditions must hold, so an id whose status is outside taskStatus is left out.
        QFilter filter = new QFilter("id", QCP.in, fillTaskIds).and("taskstatus", QCP.in, taskStatus);
        return FILL_TASK_HELPER.loadDynamicObjectArray(filter.toArray());
    }
}
