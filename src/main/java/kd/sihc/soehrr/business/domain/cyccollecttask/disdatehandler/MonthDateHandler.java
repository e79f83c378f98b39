/*
 * Monthly plans: two labels, the current month and the next month. The period length is 1, so the
 * data end text uses the first label and month 2 means the next month.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * 月报的分发日期：当月或次月
 */
public class MonthDateHandler extends AbstractDateHandler {

    @Override
    public CycleCollectTaskEnum getType() {
        return CycleCollectTaskEnum.MONTH;
    }

    @Override
    public List<String> monthDropDowns() {
        return Arrays.asList(ResManager.loadKDString("当月", "MonthDateHandler_0", PROJECT),
                ResManager.loadKDString("次月", "MonthDateHandler_1", PROJECT));
    }

    @Override
    protected int periodMonths() {
        return 1;
    }
}
