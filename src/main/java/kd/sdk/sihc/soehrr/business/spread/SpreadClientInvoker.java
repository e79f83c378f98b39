/*
 * Static wrappers that each send exactly one call to the spread control named by spreadKey through
 * the given IClientViewProxy. Each call uses a fixed front-end method name and passes the caller's
 * argument on unchanged. Nothing is validated or cached here, so the argument shapes described on
 * each method are the contract the front end expects. Unlike the command classes, these calls go
 * out one by one rather than inside a batchInvoke.
 */
package kd.sdk.sihc.soehrr.business.spread;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * 调用前端表格的方法，每个方法向表格控件发一次调用
 */
public final class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /**
     * 更新单元格的值
     *
     * @param values [{r, c, v}]
     */
    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> values) {
        // The whole list goes as a single argument, and each entry is one cell update with row,
        // column and value, so several cells can change in one call.
        proxy.invokeControlMethod(spreadKey, "updateValue", values);
    }

    /**
     * 锁定工作表
     *
     * @param lockSheetMap {"si": [工作表序号]}
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> lockSheetMap) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", lockSheetMap);
    }

    /**
     * 锁定工作表（按名称）
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, List<String> sheetNames) {
        // Sends the same front-end method lockSheet as the index-map overload, only with a list of
        // sheet names as its argument.
        proxy.invokeControlMethod(spreadKey, "lockSheet", sheetNames);
    }

    /**
     * 解锁工作表（按名称）
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, List<String> sheetNames) {
        // Same unLockSheet method as the index-map overload below, with sheet names instead of a
        // map of sheet indexes.
        proxy.invokeControlMethod(spreadKey, "unLockSheet", sheetNames);
    }

    /**
     * 解锁工作表
     *
     * @param unLockSheetMap {"si": [工作表序号]}
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> unLockSheetMap) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", unLockSheetMap);
    }

    /**
     * 锁定或解锁工具条的全部按钮
     */
    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean lock) {
        // true locks every toolbar button and false unlocks them;
        // SpreadCommandHelper.initSpreadApForGetNum passes true before collapsing the toolbar.
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", lock);
    }

    /**
     * 收起工具栏
     */
    public static void invokeCloseToolBar(IClientViewProxy proxy, String spreadKey) {
        // Sent with no argument at all.
        proxy.invokeControlMethod(spreadKey, "closeToolBar");
    }

    /**
     * 把工作簿 json（压缩）装入表格
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String compressJson) {
        // The json must already be compressed; SpreadCommandHelper passes the spreadJson field it
        // reads from the page cache straight through.
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", compressJson);
    }

    /**
     * 解锁单元格区域
     *
     * @param unLockMap {"si": 工作表序号, "selections": [{row, col, rowCount, colCount}]}
     */
    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> unLockMap) {
        proxy.invokeControlMethod(spreadKey, "unLockCell", unLockMap);
    }

    /**
     * 锁定单元格区域
     *
     * @param lockMap {"si": 工作表序号, "selections": [{row, col, rowCount, colCount}]}
     */
    public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> lockMap) {
        proxy.invokeControlMethod(spreadKey, "lockCell", lockMap);
    }

    /**
     * 导出 Excel 文件
     *
     * @param param {"fileName": 文件名}
     */
    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Map<String, ?> param) {
        proxy.invokeControlMethod(spreadKey, "exportExcelFile", param);
    }

    /**
     * 当前工作表插入行
     *
     * @param param {"row": 插在此行前, "count": 行数}
     */
    public static void invokeAddRowsMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> param) {
        proxy.invokeControlMethod(spreadKey, "addRows", param);
    }

    /**
     * 当前工作表删除行
     *
     * @param param {"row": 起始行, "count": 行数}
     */
    public static void invokeDeleteRowsMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> param) {
        proxy.invokeControlMethod(spreadKey, "deleteRows", param);
    }
}
