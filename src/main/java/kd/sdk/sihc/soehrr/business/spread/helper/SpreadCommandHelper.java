/*
 * Prepares spread controls on settings pages. A workbook is shared through the page cache key
 * spread_table_data_cache. The opening page's cached value is copied into the settings page's
 * cache, parsed into its SheetManager, and its spreadJson field is loaded into the control. The
 * auto-get-number page then also locks and collapses the toolbar and highlights the selected
 * range.
 */
package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 表格命令的准备
 */
public final class SpreadCommandHelper {

    private static final String SHEET_CACHE = "spread_table_data_cache";

    private SpreadCommandHelper() {
    }

    /**
     * 由工作簿 json 建工作簿模型（当前为选中的工作表），写入页面缓存
     */
    public static void genSheetManagerByView(IFormView view, String compressJson) {
        // The SheetManager is built with null as its first argument, and setSheetCache stores it
        // for the view.
        new SheetManager(null, compressJson).setSheetCache(view);
    }

    /**
     * 公式、校验规则设置页的表格：装入打开它的页面的工作簿（当前工作表不变），并写入本页缓存
     */
    public static void initSpreadApForFormula(SpreadModelParam param) {
        IFormView parent = param.getView().getParentView();
        String cache = parent == null ? null : parent.getPageCache().get(SHEET_CACHE);
        // With no parent view or no cached workbook the method returns before touching the cache,
        // the sheet manager or the control.
        if (cache == null) {
            return;
        }
        param.getView().getPageCache().put(SHEET_CACHE, cache);
        param.setSheetManager(SheetManager.getSheetFromJsonStr(cache));
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(),
            JSON.parseObject(cache).getString("spreadJson"));
    }

    /**
     * 自动取数设置页的表格：同公式设置页，工具栏锁定并收起，高亮要设置的区域（spread_selector）
     */
    public static void initSpreadApForGetNum(SpreadModelParam param) {
        initSpreadApForFormula(param);
        // The toolbar is locked and collapsed even when the formula step found no cached workbook
        // and returned early.
        IClientViewProxy proxy = param.getProxy();
        SpreadClientInvoker.invokeLockAllToolbarItems(proxy, param.getSpreadKey(), true);
        SpreadClientInvoker.invokeCloseToolBar(proxy, param.getSpreadKey());
        String selector = param.getView().getFormShowParameter().getCustomParam("spread_selector");
        // Highlighting happens only when the page was opened with a spread_selector parameter,
        // which GzipTools deserializes into a SpreadSelector.
        if (selector != null) {
            proxy.invokeControlMethod(param.getSpreadKey(), "highlight",
                getRangeMap(GzipTools.<SpreadSelector>deSerializedBytes(selector)));
        }
    }

    /**
     * 选中区域在前端的表示：{row, col, rowCount, colCount}
     */
    public static Map<String, Object> getRangeMap(SpreadSelector selector) {
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("row", selector.getStartRow());
        range.put("col", selector.getStartCol());
        // Ends are inclusive: rows 2 to 5 give rowCount 5 - 2 + 1 = 4.
        range.put("rowCount", selector.getEndRow() - selector.getStartRow() + 1);
        range.put("colCount", selector.getEndCol() - selector.getStartCol() + 1);
        return range;
    }
}
