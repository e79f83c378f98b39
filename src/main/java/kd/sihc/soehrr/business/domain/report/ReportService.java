package kd.sihc.soehrr.business.domain.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 填报任务的报表
 */
public class ReportService {

    private final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 保存填报任务中该模板的填报区位置（明细表增删行后与模板不同），下次打开时按它恢复
     *
     * @param rptTplEntryId 模板的版本分录
     */
    public void updateFillAreaWhenFillTask(String areaPoint, Long fillTaskId, long rptTplEntryId, String rptTplNumber) {
        DynamicObject fillTask = fillTaskHelper.loadSingle(fillTaskId);
        if (fillTask == null) {
            return;
        }
        fillTask.getDynamicObjectCollection("entryentity").stream()
            .filter(row -> rptTplNumber.equals(row.getString("rpttpl.number"))).forEach(row -> {
                row.set("areapoint", areaPoint);
                row.set("repentryid", rptTplEntryId);
            });
        fillTaskHelper.save(new DynamicObject[] {fillTask});
    }
}
