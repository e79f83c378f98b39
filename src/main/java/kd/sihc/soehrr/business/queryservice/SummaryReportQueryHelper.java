/*
 * Queries the summary reports of one collect task through a single helper, returning only each
 * report's id and its imported report data.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总报表查询
 */
public class SummaryReportQueryHelper {

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 数据采集任务的汇总报表
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        // Reports are linked through the "collecttask" field, and no match gives an empty array.
        return SUM_REPORT_HELPER.query("id,importreportdata",
            new QFilter[] {new QFilter("collecttask", QCP.equals, collectTaskId)});
    }
}
