/*
 * Gets the fill task's template rows from the domain report service obtained through
 * ServiceFactory and takes each row's "rpttpl" object. It then makes sure the template's
 * "reportclassify" property holds a loaded object rather than a bare key.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;

/**
 * 填报任务的报表查询
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper CLASSIFY_HELPER = new HRBaseServiceHelper("soehrr_reportclassify");

    /**
     * 填报任务的报表模板，各带其报表分类 reportclassify
     */
    public DynamicObject[] queryReportByFillTask(Long fillTaskId) {
        DynamicObject[] rows = ServiceFactory.getService(kd.sihc.soehrr.business.domain.report.ReportQueryService.class)
            .getRptTplByFillTasks(fillTaskId);
        // A row with no "rpttpl" object fails in the next step on the null template.
        return Arrays.stream(rows).map(row -> row.getDynamicObject("rpttpl")).map(rptTpl -> {
            Object classify = rptTpl.get("reportclassify");
            // When the property holds a raw key, the classification is loaded by that key and set
            // back on the template; values that are already loaded or null are left alone.
            if (classify != null && !(classify instanceof DynamicObject)) {
                rptTpl.set("reportclassify", CLASSIFY_HELPER.loadSingle(classify));
            }
            return rptTpl;
        }).toArray(DynamicObject[]::new);
    }
}
