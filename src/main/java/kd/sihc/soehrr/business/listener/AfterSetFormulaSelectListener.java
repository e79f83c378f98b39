/*
 * Listens for selection in a sheet and, when the top-left selected cell holds a formula, sends a
 * "highlight" call to the spread control for the first cell or range reference found in the
 * formula. The regex strips the absolute-reference dollar signs, and the rebuilt point string is
 * converted to a selector and then to the range map the front end expects.
 */
package kd.sihc.soehrr.business.listener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;

/**
 * 表样页选中单元格后的函数参照引导：选中的单元格有公式时，前端高亮公式引用的第一个区域
 */
public class AfterSetFormulaSelectListener implements NotifyListener {

    /**
     * Groups 1 and 2 are the start column letters and row, group 3 is the optional ":end" part
     * with groups 4 and 5; the dollar signs sit outside the groups, so they are dropped.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$?([A-Z]+)\\$?(\\d+)(:\\$?([A-Z]+)\\$?(\\d+))?");

    private final SpreadModelParam param;

    public AfterSetFormulaSelectListener(SpreadModelParam param) {
        this.param = param;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SpreadSelector selector = (SpreadSelector) event.getParam();
        Cell cell = ((SheetManager) event.getSource()).getCell(selector.getStartRow(), selector.getStartCol());
        // A missing cell or formula is matched against an empty string, so find fails and nothing
        // is sent.
        Matcher m = REFERENCE.matcher(cell == null || cell.getFormula() == null ? "" : cell.getFormula());
        if (m.find()) {
            // For example "=SUM($B$2:C5)" yields "B2:C5", and "=A1+B1" yields only "A1", since
            // only the first match is used.
            String point = m.group(1) + m.group(2) + (m.group(3) == null ? "" : ":" + m.group(4) + m.group(5));
            param.getProxy().invokeControlMethod(param.getSpreadKey(), "highlight",
                SpreadCommandHelper.getRangeMap(AreaSettingDto.pointToSelector(point)));
        }
    }
}
