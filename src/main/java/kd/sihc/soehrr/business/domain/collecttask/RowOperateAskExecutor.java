/*
 * Applies row inserts and deletes from the spreadsheet client to the fill or total area of the
 * current sheet. invokeMethod first checks that the affected rows lie inside that area. For each
 * change it then shifts the cached area list through shiftAreas, edits the server-side sheet
 * through SheetManager, and tells the client spread to make the same edit. Finally it writes the
 * sheet cache back to the view. Doing these steps in the same order for every row keeps the server
 * cells, the cached areas and the client display in line.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * 明细表填报区的增行、删行：改当前工作表的单元格和缓存的区域（填报区伸缩，其下的区域随之移动），并通知前端表格
 */
public class RowOperateAskExecutor {

    /**
     * Stateless shared instance; ins() always returns this same object.
     */
    private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();

    public static RowOperateAskExecutor ins() {
        return INSTANCE;
    }

    /**
     * 增行（参数 {"count": 行数}，插在选中行之下）或删行（参数为要删除的行号）
     */
    public void invokeMethod(SpreadCBackParam cbParam, SpreadModelParam param, AbstractFormPlugin plugin) {
        IFormView view = param.getView();
        SheetManager sheetManager = param.getSheetManager();
        // A null result means the sheet has no fill or total area, so neither inserting nor
        // deleting is allowed.
        AreaSettingDto fillArea = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        if (fillArea == null) {
            view.showTipNotification(ResManager.loadKDString("仅填报区允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
            return;
        }
        List<AreaSettingDto> areas = RepCacheService.ins().getAreas(sheetManager.getInvoker());
        // The selector is taken before any shifting, so the bounds checks below use the area's
        // original rows.
        SpreadSelector fill = fillArea.convert2Selector();
        if (AskExecuteEnum.INSERT_ROW.getM().equals(cbParam.getMethodName())) {
            int row = param.getSelector().getStartRow();
            // For an insert, the spread parameter is a map whose "count" is any Number, read here
            // as an int.
            int count = ((Number) ((Map<?, ?>) cbParam.getSpreadParam()).get("count")).intValue();
            // The selected row must lie inside the fill area, bounds included; with fill rows 5 to
            // 10, rows 5 through 10 are accepted.
            if (row < fill.getStartRow() || row > fill.getEndRow()) {
                view.showTipNotification(ResManager.loadKDString("仅填报区允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
                return;
            }
            // New rows go just below the selected row. With row 7 and count 2, rows 8 and 9 are
            // inserted, the fill area's end row grows by 2, and another area starting at row 8
            // moves to row 10.
            shiftAreas(areas, fillArea, row + 1, count);
            sheetManager.addRows(row + 1, count);
            SpreadClientInvoker.invokeAddRowsMethod(param.getProxy(), param.getSpreadKey(),
                MapInitHelper.ofMap("row", row + 1, "count", count));
        } else if (AskExecuteEnum.DELETE_ROW.getM().equals(cbParam.getMethodName())) {
            // For a delete, the parameter is a list of row numbers, deduplicated and sorted
            // descending by b - a; for example [3, 5, 3] becomes [5, 3].
            List<Integer> rows = ((List<?>) cbParam.getSpreadParam()).stream().map(r -> ((Number) r).intValue())
                .distinct().sorted((a, b) -> b - a).collect(Collectors.toList());
            if (rows.isEmpty() || rows.stream().anyMatch(r -> r < fill.getStartRow() || r > fill.getEndRow())) {
                view.showTipNotification(ResManager.loadKDString("仅填报区允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
                return;
            }
            // Rejecting a delete that covers as many distinct rows as the area holds keeps at
            // least one row; a 3-row fill area allows at most 2 deletions.
            if (rows.size() >= fill.getRowCount()) {
                view.showTipNotification(ResManager.loadKDString("填报区至少保留一行。", "RowOperateAskExecutor_4", "sihc-soehrr-business"));
                return;
            }
            // 自下而上逐行删除，上面的行号不变
            for (int row : rows) {
                // Shifting by -1 from the row below the deleted one shrinks the fill area's end by
                // one and moves up every area that starts after the deleted row.
                shiftAreas(areas, fillArea, row + 1, -1);
                sheetManager.deleteRows(row, 1);
                SpreadClientInvoker.invokeDeleteRowsMethod(param.getProxy(), param.getSpreadKey(),
                    MapInitHelper.ofMap("row", row, "count", 1));
            }
        }
        // Runs after either branch, and also when the method name matches neither.
        sheetManager.setSheetCache(view);
    }

    /**
     * 在 row 行处增（count 为正）、减（为负）行：填报区的止行随之增减，起于 row 及以下的其他区域整体移动
     */
    static void shiftAreas(List<AreaSettingDto> areas, AreaSettingDto fillArea, int row, int count) {
        // The fill area is matched by reference (==), so it is resized only if the list holds that
        // same object; otherwise it is shifted like any other area.
        for (AreaSettingDto area : areas) {
            SpreadSelector s = area.convert2Selector();
            // The fill area keeps its start row and columns; only its end row moves, whatever the
            // value of row.
            if (area == fillArea) {
                area.setAreaPoint(AreaSettingDto.selectorToPoint(
                    new SpreadSelector(s.getStartRow(), s.getStartCol(), s.getEndRow() + count, s.getEndCol())));
            } else if (s.getStartRow() >= row) {
                area.setAreaPoint(AreaSettingDto.selectorToPoint(
                    new SpreadSelector(s.getStartRow() + count, s.getStartCol(), s.getEndRow() + count, s.getEndCol())));
            }
        }
    }
}
