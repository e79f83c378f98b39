/*
 * Routes the template page's client spreadsheet callbacks, by method name, to handlers registered
 * in the constructor. Unlike the sample-page handler, it does not refresh the cache before
 * dispatch; each handler builds a SheetManager from the returned json, or falls back to
 * param.getSheetManager() when the json is empty. The handlers cover the rename after a number
 * change, clearing formulas and area settings, confirming area clearing, and opening the validator
 * and auto-get-number pages through RptTplFormHelper.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SetSheetNameCommand;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * 报表模板页表格的回调：按方法名分派，arg 为前端回传的工作簿 json
 */
public class RptTplCallBackHandler {

    private static final RptTplCallBackHandler INSTANCE = new RptTplCallBackHandler();

    private interface Handler {
        void handle(String arg, SpreadModelParam param, AbstractFormPlugin plugin);
    }

    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<String, Handler> handlers = new HashMap<>();

    private RptTplCallBackHandler() {
        handlers.put(CallBackEnum.GET_FORMULA.getM(), (arg, param, plugin) -> afterNumberChanged(arg, param));
        handlers.put(CallBackEnum.GET_FORMULA_4CLREAR.getM(), (arg, param, plugin) -> clearAreaFormulas(arg, param));
        // Only asks for confirmation; the clearing itself runs when the plugin receives the
        // confirm callback under the same key.
        handlers.put(CallBackEnum.CLEAR_AREA.getM(), (arg, param, plugin) -> param.getView().showConfirm(
            ResManager.loadKDString("确定清除选中的区域？", "RptTplCallBackHandler_0", "sihc-soehrr-business"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CallBackEnum.CLEAR_AREA.getM(), plugin)));
        handlers.put(CallBackEnum.SET_VALIDATOR.getM(), (arg, param, plugin) -> RptTplFormHelper.showValidatorPage(param, plugin));
        handlers.put(CallBackEnum.AUTO_GET_NUM.getM(), (arg, param, plugin) -> RptTplFormHelper.showAutoGetNumPage(param, plugin));
    }

    public static RptTplCallBackHandler ins() {
        return INSTANCE;
    }

    public void invokeMethod(String methodName, String arg, SpreadModelParam param, AbstractFormPlugin plugin) {
        Handler handler = handlers.get(methodName);
        if (handler == null) {
            // 前端回调了没有处理的方法，忽略
            return;
        }
        handler.handle(arg, param, plugin);
    }

    /**
     * 编码修改后：报表页工作簿换为前端改名后的工作簿（工作表以新编码命名）；表样页随之改名，未打开时打开
     */
    private static void afterNumberChanged(String json, SpreadModelParam param) {
        IFormView view = param.getView();
        String number = (String) view.getModel().getValue("number");
        // Without a number there is no sheet name to rename to, so nothing changes.
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        SheetManager sheet = HRStringUtils.isEmpty(json) ? param.getSheetManager() : new SheetManager(number, json);
        String current = sheet.getInvoker() == null ? null : sheet.getInvoker().getSheetName();
        // A rename happens only when the sheet name differs, e.g. sheet "OLD01" with number
        // "NEW01" becomes "NEW01". A sheet without an invoker is not renamed.
        if (current != null && !current.equals(number)) {
            sheet.updateSheetName(current, number);
        }
        // The renamed workbook is cached, and it is also written into json_tag when the editing
        // version already has a report page.
        RptTplFormHelper.cacheReportSheet(view, sheet);
        IFormView sampleView = RptSampleFormHelper.getSampleView(view);
        // With no sample page open, arriving at the first page opens one with the new number
        // already set, so no rename is needed.
        if (sampleView == null) {
            RptSampleFormHelper.arriveActiveTab("firstpage", param);
            return;
        }
        // The sample page's model number is set, then its cached sheet is renamed and re-cached,
        // and finally the client control gets the new sheet name.
        sampleView.getModel().setValue("number", number);
        SheetManager sample = SheetManager.getSheetFromJsonStr(sampleView.getPageCache().get("spread_table_data_cache"));
        sample.updateSheetName(sample.getInvoker().getSheetName(), number);
        sample.setSheetCache(sampleView);
        new SetSheetNameCommand(new String[] {number}).invokeMethod(
            sampleView.getService(IClientViewProxy.class), param.getSpreadKey());
    }

    /**
     * 修改表样：清除报表区域内的公式，删除区域和校验规则，清理后的工作簿发回前端
     */
    private static void clearAreaFormulas(String json, SpreadModelParam param) {
        IFormView view = param.getView();
        SheetManager sheet = HRStringUtils.isEmpty(json) ? param.getSheetManager()
            : new SheetManager((String) view.getModel().getValue("number"), json);
        CacheObjInvoker invoker = sheet.getInvoker();
        // Clears every cell in each area's inclusive rectangle, e.g. rows 2–4 by columns 1–3 gives
        // 9 cells; cells that do not exist are skipped.
        for (AreaSettingDto area : RepCacheService.ins().getAreas(invoker)) {
            SpreadSelector s = area.convert2Selector();
            for (int r = s.getStartRow(); r <= s.getEndRow(); r++) {
                for (int c = s.getStartCol(); c <= s.getEndCol(); c++) {
                    Cell cell = sheet.getCell(r, c);
                    if (cell != null) {
                        cell.setFormula(null);
                    }
                }
            }
        }
        // Area and validator settings are cleared after the formulas, then the cleaned workbook is
        // cached and sent to the client.
        RepCacheService.ins().clearRptConfs(invoker);
        RptTplFormHelper.cacheReportSheet(view, sheet);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(),
            RptTplFormHelper.getCachedSpreadJson(view));
    }
}
