/*
 * Base class for the date texts of one period type. Subclasses supply the type, the month labels
 * and the number of months per period. This class builds day options 1 to 31 and formats texts by
 * picking a month label with a 1-based month number.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * 分发日期处理：按期间类型给出批量设置日期的月份、日下拉项和分发日期的显示文本。
 * 月份是相对于期间的序号（期间内各月，再加下一期间的首月），日为1至31，不足的月份按月末发布。
 */
public abstract class AbstractDateHandler {

    protected static final String PROJECT = "sihc-soehrr-business";

    private static final int MAX_DAY = 31;

    /**
     * 处理的期间类型
     */
    public abstract CycleCollectTaskEnum getType();

    /**
     * 月份下拉项的显示文本，值为其从1开始的序号
     */
    public abstract List<String> monthDropDowns();

    /**
     * 一个期间包含的月数
     */
    protected abstract int periodMonths();

    /**
     * 日下拉项
     */
    public List<Integer> dayDropDowns() {
        // Always 31 days, whatever the chosen month.
        List<Integer> days = new ArrayList<>(MAX_DAY);
        for (int day = 1; day <= MAX_DAY; day++) {
            days.add(day);
        }
        return days;
    }

    /**
     * 月序号和日的显示文本，如“次月5日”
     */
    public String dateText(int month, int day) {
        // month is 1-based, so month 1 picks the first label; a month outside the label list
        // throws IndexOutOfBoundsException.
        return ResManager.loadKDString("%1$s%2$s日", "AbstractDateHandler_0", PROJECT, monthDropDowns().get(month - 1), day);
    }

    /**
     * 数据开始日期：期间首月1日
     */
    public String dataStartText() {
        return dateText(1, 1);
    }

    /**
     * 数据截止日期：期间末月月末
     */
    public String dataEndText() {
        // Picks the last label inside the period, for example the third of four quarterly labels,
        // never the next-period label.
        return ResManager.loadKDString("%s末", "AbstractDateHandler_1", PROJECT, monthDropDowns().get(periodMonths() - 1));
    }
}
