/*
 * Thin lookups over the collect-task entity through one shared helper: single loads by id, a bulk
 * query that returns only id and status, and a lightweight id-and-name read. The static
 * getByTaskId(Long) and the instance getCollectAllPropertyTaskById make the same loadSingle call.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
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

    /**
     * 按id批量查询数据采集任务（每个任务一行）
     */
    public static DynamicObject[] getByTaskId(List<Object> collectTaskIds) {
        // Only id and status are selected, so no other fields are loaded on these rows.
        return COLLECT_TASK_HELPER.query("id,status", new QFilter[] {new QFilter("id", QCP.in, collectTaskIds)});
    }

    /**
     * 按id加载数据采集任务的全部属性
     */
    public DynamicObject getCollectAllPropertyTaskById(Long collectTaskId) {
        return COLLECT_TASK_HELPER.loadSingle(collectTaskId);
    }

    public DynamicObject getCollectTask(Long collectTaskId) {
        // Reads only id and name, by primary key.
        return COLLECT_TASK_HELPER.queryOne("id,name", collectTaskId);
    }
}
