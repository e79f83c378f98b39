package kd.sihc.soehrr.business.domain.cyccollecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 周期采集方案（soehrr_cyccollecttask）
 */
public class CycCollService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_cyccollecttask");

    /**
     * 报表行使用这些报表模板的已启用方案
     */
    public DynamicObject[] queryEnableByRptTplIds(List<Long> rptTplIds) {
        return helper.loadDynamicObjectArray(new QFilter("enable", "=", "1"),
            new QFilter("taskfillobjs.rpttpl", "in", rptTplIds));
    }
}
