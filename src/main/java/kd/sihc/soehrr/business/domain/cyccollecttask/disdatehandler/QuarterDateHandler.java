/*
 * Quarterly plans: three in-quarter labels plus the next quarter's first month, four in all. Month
 * 4 selects the next-quarter label; periodMonths is 3, so the data end text uses the third label.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * 季报的分发日期：季度第1至3个月或次季度第1个月
 */
public class QuarterDateHandler extends AbstractDateHandler {

    private static final int MONTHS = 3;

    @Override
    public CycleCollectTaskEnum getType() {
        return CycleCollectTaskEnum.QUARTER;
    }

    @Override
    public List<String> monthDropDowns() {
        List<String> months = new ArrayList<>(MONTHS + 1);
        for (int month = 1; month <= MONTHS; month++) {
            months.add(ResManager.loadKDString("季度第%s个月", "QuarterDateHandler_0", PROJECT, month));
        }
        months.add(ResManager.loadKDString("次季度第1个月", "QuarterDateHandler_1", PROJECT));
        return months;
    }

    @Override
    protected int periodMonths() {
        return MONTHS;
    }
}
