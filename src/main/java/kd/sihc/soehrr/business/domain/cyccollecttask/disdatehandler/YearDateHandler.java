/*
 * Yearly plans: twelve month labels plus next January, thirteen in all. Month 13 selects the
 * next-year label; periodMonths is 12, so the data end text uses the twelfth label.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * 年报的分发日期：当年1至12月或次年1月
 */
public class YearDateHandler extends AbstractDateHandler {

    private static final int MONTHS = 12;

    @Override
    public CycleCollectTaskEnum getType() {
        return CycleCollectTaskEnum.YEAR;
    }

    @Override
    public List<String> monthDropDowns() {
        List<String> months = new ArrayList<>(MONTHS + 1);
        for (int month = 1; month <= MONTHS; month++) {
            months.add(ResManager.loadKDString("%s月", "YearDateHandler_0", PROJECT, month));
        }
        months.add(ResManager.loadKDString("次年1月", "YearDateHandler_1", PROJECT));
        return months;
    }

    @Override
    protected int periodMonths() {
        return MONTHS;
    }
}
