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
        return Arrays.asList(fillTaskHelper.loadDynamicObjectArray(new QFilter("taskstatus", "=", NOT_IN_EFFECT),
            new QFilter("entryentity.rpttpl", "in", rptTplIds)));
    }
}
