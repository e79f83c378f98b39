package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * 表格命令的准备
 */
public final class SpreadCommandHelper {

    private SpreadCommandHelper() {
    }

    /**
     * 由工作簿 json 建工作簿模型（当前为选中的工作表），写入页面缓存
     */
    public static void genSheetManagerByView(IFormView view, String compressJson) {
        new SheetManager(null, compressJson).setSheetCache(view);
    }

    /**
     * 选中区域在前端的表示：{row, col, rowCount, colCount}
     */
    public static Map<String, Object> getRangeMap(SpreadSelector selector) {
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("row", selector.getStartRow());
        range.put("col", selector.getStartCol());
        range.put("rowCount", selector.getEndRow() - selector.getStartRow() + 1);
        range.put("colCount", selector.getEndCol() - selector.getStartCol() + 1);
        return range;
    }
}
