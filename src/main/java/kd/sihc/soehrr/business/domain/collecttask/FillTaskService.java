package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据填报任务服务
 */
public class FillTaskService {

    private static final FillTaskService INSTANCE = new FillTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    public static FillTaskService ins() {
        return INSTANCE;
    }

    /**
     * 采集任务删除后，解除由其下发的填报任务与它的关联
     *
     * @param collectTaskIds 已删除的采集任务id
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        if (collectTaskIds == null || collectTaskIds.isEmpty()) {
            return;
        }
        DynamicObject[] fillTasks = FILL_TASK_HELPER.query("id,hatchsolution",
                new QFilter("hatchsolution", QCP.in, collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("hatchsolution", 0L);
        }
        FILL_TASK_HELPER.update(fillTasks);
    }

    /**
     * 保存填报任务
     */
    public void updateFillTask(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }
}
