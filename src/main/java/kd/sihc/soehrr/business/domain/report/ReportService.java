/*
 * Gives singleton access through ins() to fill tasks (soehrr_filltask). It finds not-yet-effective
 * tasks that use given templates, and it writes a template's fill-area position and version entry
 * back onto a task's entries before saving the whole task.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务的报表
 */
public class ReportService {

    private static final ReportService INSTANCE = new ReportService();

    /** 填报任务状态：待生效 */
    private static final String NOT_IN_EFFECT = "E";

    private final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");

    public static ReportService ins() {
        return INSTANCE;
    }

    /**
     * 使用这些报表模板的待生效填报任务
     */
    public List<DynamicObject> queryBeRunByRptTpl(List<Long> rptTplIds) {
        // A task is returned when its status is the not-in-effect code and its entries reference
        // any of the given template ids.
        return Arrays.asList(fillTaskHelper.loadDynamicObjectArray(new QFilter("taskstatus", "=", NOT_IN_EFFECT),
            new QFilter("entryentity.rpttpl", "in", rptTplIds)));
    }

    /**
     * 保存填报任务中该模板的填报区位置（明细表增删行后与模板不同），下次打开时按它恢复
     *
     * @param rptTplEntryId 模板的版本分录
     */
    public void updateFillAreaWhenFillTask(String areaPoint, Long fillTaskId, long rptTplEntryId, String rptTplNumber) {
        DynamicObject fillTask = fillTaskHelper.loadSingle(fillTaskId);
        // An unknown task id changes and saves nothing.
        if (fillTask == null) {
            return;
        }
        // Every entry row with that template number is updated, not only the first, so duplicate
        // rows stay consistent.
        fillTask.getDynamicObjectCollection("entryentity").stream()
            .filter(row -> rptTplNumber.equals(row.getString("rpttpl.number"))).forEach(row -> {
                row.set("areapoint", areaPoint);
                row.set("repentryid", rptTplEntryId);
            });
        // The task is saved once, after all matching rows have been changed.
        fillTaskHelper.save(new DynamicObject[] {fillTask});
    }
}
