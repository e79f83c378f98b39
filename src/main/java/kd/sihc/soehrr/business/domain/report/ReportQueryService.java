/*
 * Reads a fill task's report entries (template, period, fill-area position) and looks them up by
 * template number. The array method loads the task, drops rows with no template and copies the
 * task's year onto each remaining row. The single-task lookup scans that array, and the list
 * lookup calls it for each task in list order and returns the first hit.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务的报表：任务的报表分录（entryentity：rpttpl 模板、belongperiod 所属期间、areapoint 填报区位置），带任务的年度 year
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 任务中该模板（工作表）的报表，没有时为 null
     */
    public DynamicObject getRptTplByFillTask(Long fillTaskId, String rptTplNumber) {
        for (DynamicObject row : getRptTplByFillTasks(fillTaskId)) {
            // A null template number never matches, so the lookup returns null instead of
            // comparing against rows.
            if (rptTplNumber != null && rptTplNumber.equals(row.getString("rpttpl.number"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 这些任务中第一个含该模板（工作表）的任务的报表，没有时为 null
     */
    public DynamicObject getRptTplByFillTasks(List<Long> fillTaskIds, String rptTplNumber) {
        for (Long fillTaskId : fillTaskIds) {
            DynamicObject row = getRptTplByFillTask(fillTaskId, rptTplNumber);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * 任务的全部报表
     */
    public DynamicObject[] getRptTplByFillTasks(Long fillTaskId) {
        // A missing task gives an empty array, so callers of both lookups see "not found" rather
        // than an exception.
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        if (fillTask == null) {
            return new DynamicObject[0];
        }
        // peek writes year onto the loaded entry rows in memory only; nothing is saved, and the
        // returned rows are those same objects.
        return fillTask.getDynamicObjectCollection("entryentity").stream()
            .filter(row -> row.getDynamicObject("rpttpl") != null).peek(row -> row.set("year", fillTask.get("year")))
            .toArray(DynamicObject[]::new);
    }
}
