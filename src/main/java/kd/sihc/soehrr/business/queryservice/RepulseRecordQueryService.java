/*
 * Runs a single query over repulse records for a list of fill task ids, returning the rejecter's
 * name, repulse time and reason for each record. No ordering is applied.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务打回记录（soehrr_repulserecord：filltask 任务id，repulser 打回人，repulsetime 打回时间，rejectreason 打回原因）
 */
public class RepulseRecordQueryService {

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("soehrr_repulserecord");

    /**
     * 这些填报任务的打回记录，没有时为空数组
     */
    public static DynamicObject[] getByTaskId(List<Long> taskIds) {
        // The dotted "repulser.name" reads the referenced rejecter's name in the same query.
        return RECORD_HELPER.query("repulser.name,repulsetime,rejectreason",
            new QFilter[] {new QFilter("filltask", QCP.in, taskIds)});
    }
}
