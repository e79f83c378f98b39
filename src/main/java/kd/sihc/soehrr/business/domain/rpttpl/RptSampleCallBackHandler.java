/*
 * Routes the sample page's client spreadsheet callbacks, by method name, to the handlers that the
 * constructor registers. invokeMethod first refreshes the sample page's workbook cache from the
 * returned json, then runs the handler. Most handlers use toParent to leave the sample json in the
 * parent template page's cache, invoke an operation there and push the parent's resulting actions
 * to the client with sendFormAction. The formula-save handler writes the returned formula into the
 * cached sheet and sends the workbook back.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * 表样页表格的回调：按方法名分派，arg 为前端回传的表样工作簿 json。回传的表样先更新表样页的工作簿缓存
 */
public class RptSampleCallBackHandler {

    private static final RptSampleCallBackHandler INSTANCE = new RptSampleCallBackHandler();

    /**
     * Every callback receives the raw json from the client, the spreadsheet context, and the
     * plugin that acts as the target for confirm callbacks.
     */
    private interface Handler {
        void handle(String json, SpreadModelParam param, AbstractFormPlugin plugin);
    }

    /**
     * Filled only in the constructor and only read afterwards; a name put twice keeps its last
     * handler.
     */
    private final Map<String, Handler> handlers = new HashMap<>();

    private RptSampleCallBackHandler() {
        handlers.put(CallBackEnum.GET_SAMPLE_FORMULAS.getM(), RptSampleCallBackHandler::nextStep);
        // Saves the sample on the template without moving on. The option value "1" differs from
        // the "0" that changeTab sends, which receiveSampleSpread treats as the step to the second
        // page.
        handlers.put(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), (json, param, plugin) -> {
            IFormView parent = toParent(json, param);
            OperateOption option = OperateOption.create();
            option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "1");
            parent.invokeOperation("receivesamplejson", option);
            // Sends the parent page's actions, produced while handling this child view's callback,
            // to the client in the same response.
            param.getView().sendFormAction(parent);
        });
        // Registered as a no-op so the cache refresh in invokeMethod still runs for this callback,
        // instead of the callback being ignored as unknown.
        handlers.put(CallBackEnum.SAMPLE_INIT_FORMULAS.getM(), (json, param, plugin) -> { });
        handlers.put(CallBackEnum.GET_FORMULA_4SAVESHEET.getM(), (json, param, plugin) -> saveFormulaCell(param));
    }

    public static RptSampleCallBackHandler ins() {
        return INSTANCE;
    }

    public void invokeMethod(String methodName, String arg, SpreadModelParam param, AbstractFormPlugin plugin) {
        Handler handler = handlers.get(methodName);
        if (handler == null) {
            // 前端回调了没有处理的方法，忽略
            return;
        }
        // The refresh runs before the handler, so handlers reading spread_table_data_cache, such
        // as saveFormulaCell, see the client's latest workbook. An empty arg leaves the cache as
        // it was.
        if (HRStringUtils.isNotEmpty(arg)) {
            SpreadCommandHelper.genSheetManagerByView(param.getView(), arg);
        }
        handler.handle(arg, param, plugin);
    }

    /**
     * 表样 json 交给模板页待接收
     */
    private static IFormView toParent(String json, SpreadModelParam param) {
        // The value stored for the parent is chosen in this order: an empty json falls back to the
        // parent's own spread json, a json starting with "base64" is kept as it is, and any other
        // json is gzip-compressed. receiveSampleSpread reads and removes this cache entry.
        IFormView parent = param.getView().getParentView();
        String compressed = HRStringUtils.isEmpty(json) ? SoeHrrPageUtils.getSpreadJsonByPView(parent)
            : json.startsWith("base64") ? json : GzipTools.compressJson(json);
        parent.getPageCache().put(RptTplFormHelper.SAMPLE_JSON_CACHE, compressed);
        return parent;
    }

    /**
     * 下一步：表样没有公式时询问是否继续，否则模板页接收表样并进入第二页
     */
    private static void nextStep(String json, SpreadModelParam param, AbstractFormPlugin plugin) {
        // The sample is cached on the parent before the formula check, so it is already in place
        // when the user confirms the question.
        IFormView parent = toParent(json, param);
        // The check uses only the returned json, so an empty json counts as "no formula" even when
        // toParent cached the parent's workbook.
        if (!hasFormula(json)) {
            param.getView().showConfirm(ResManager.loadKDString("表样中没有设置公式，是否继续下一步？", "RptSampleCallBackHandler_0",
                "sihc-soehrr-business"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("has_no_formulas", plugin));
            return;
        }
        OperateOption option = OperateOption.create();
        // "0" marks the no-formula question as settled; changeTab reads it to make the template
        // receive the sample and move to the second page.
        option.setVariableValue("has_no_formulas", "0");
        parent.invokeOperation("nextstep", option);
        param.getView().sendFormAction(parent);
    }

    private static boolean hasFormula(String json) {
        // The json is decompressed before parsing; empty input, or a workbook without "sheets",
        // gives false.
        JSONObject workbook = HRStringUtils.isEmpty(json) ? null : JSON.parseObject(GzipTools.uncompressJson(json));
        JSONObject sheets = workbook == null ? null : workbook.getJSONObject("sheets");
        if (sheets == null) {
            return false;
        }
        for (String name : sheets.keySet()) {
            JSONObject data = sheets.getJSONObject(name).getJSONObject("data");
            JSONObject table = data == null ? null : data.getJSONObject("dataTable");
            // Scans each sheet's dataTable as rows of cells. One non-empty "formula" in any cell
            // is enough, e.g. a cell {"formula":"SUM(A1:A2)"} under row "0" makes the result true.
            if (table != null && table.values().stream().map(JSONObject.class::cast)
                .flatMap(row -> row.values().stream()).map(JSONObject.class::cast)
                .anyMatch(cell -> HRStringUtils.isNotEmpty(cell.getString("formula")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 公式设置页返回的公式写入正在设置的单元格，工作簿发回前端
     */
    private static void saveFormulaCell(SpreadModelParam param) {
        IFormView view = param.getView();
        String pos = view.getPageCache().get(RptTplFormHelper.FORMULA_CELL_CACHE);
        String cellStr = view.getFormShowParameter().getCustomParam("cell");
        // Nothing happens unless both the formula cell position that showFormulaPage cached and
        // the "cell" parameter from the formula page are present.
        if (pos == null || cellStr == null) {
            return;
        }
        Cell returned = GzipTools.deSerializedBytes(cellStr);
        SheetManager sheet = SheetManager.getSheetFromJsonStr(view.getPageCache().get("spread_table_data_cache"));
        // The position that showFormulaPage wrote with xy2Pos(col, row) is split back into row and
        // column, matching getCell's (row, col) order.
        Cell cell = sheet.getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos));
        if (cell != null) {
            cell.setFormula(returned.getFormula());
            sheet.setSheetCache(view);
        }
        // The position is removed, and the workbook resent, even when no cell was found, so a
        // later callback cannot reuse a stale position.
        view.getPageCache().remove(RptTplFormHelper.FORMULA_CELL_CACHE);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(),
            RptTplFormHelper.getCachedSpreadJson(view));
    }
}
