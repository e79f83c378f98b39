/*
 * Dispatches spreadsheet callbacks from a fill-task page by comparing the method name with
 * CallBackEnum values, then routes to sheet stepping, saving, checking, submitting, importing
 * summary data or the repulse dialog. Saving writes the workbook json through FillTaskService and
 * mirrors the stored json and update time into the page model, so later checks and submits read
 * the saved content from the data entity. Checking and submitting validate a cloned data entity
 * with ReportVerApplicationService and show failures in a modal result form. A method name
 * matching no branch does nothing.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * 填报任务页面的表格回调：前端按插件请求的方法名回传工作簿 json（arg）
 */
public class FillTaskCallBackHandler {

    private static final FillTaskCallBackHandler INSTANCE = new FillTaskCallBackHandler();

    /**
     * Loads the summary report chosen for a data import by its primary key.
     */
    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    public static FillTaskCallBackHandler ins() {
        return INSTANCE;
    }

    public void invokeMethod(String methodName, String arg, SpreadModelParam param, AbstractFormPlugin plugin) {
        IFormView view = param.getView();
        if (CallBackEnum.PREVIOUS_STEP.getM().equals(methodName)) {
            step(view, -1);
        } else if (CallBackEnum.NEXT_STEP.getM().equals(methodName)) {
            step(view, 1);
        } else if (CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM().equals(methodName)) {
            // The success notice appears only when there was a workbook to save; an empty arg
            // saves nothing and stays silent.
            if (save(view, arg)) {
                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "FillTaskCallBackHandler_0", "sihc-soehrr-business"));
            }
        } else if (CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM().equals(methodName)) {
            // Submission runs only after the workbook was saved, so the validation in submit sees
            // the just-saved json on the page entity.
            if (save(view, arg)) {
                submit(view, plugin);
            }
        } else if (CallBackEnum.FILL_CHECKRULE_BUTTON.getM().equals(methodName)
            || CallBackEnum.FILLTASK_AUDIT_REPORT.getM().equals(methodName)) {
            // The check-rule button and the audit-report callback share this path, and an empty
            // error list counts as passing.
            ReportVerResult result = check(view, arg);
            if (result.getErrors().isEmpty()) {
                view.showSuccessNotification(ResManager.loadKDString("数据校验通过。", "FillTaskCallBackHandler_1", "sihc-soehrr-business"));
            } else {
                showResult(view, result);
            }
        } else if (CallBackEnum.FILLTASK_IMPORT_DATA.getM().equals(methodName)) {
            importData(param);
        } else if (CallBackEnum.AFTER_GETJSON_TOREPULSE.getM().equals(methodName)) {
            // 审阅时的批注随任务保存，打回后填报人可见
            if (HRStringUtils.isNotEmpty(arg)) {
                save(view, arg);
            }
            // The repulse dialog opens even when arg is empty and nothing was saved.
            showRepulse(view, plugin);
        }
    }

    /**
     * 切换到上一张（-1）、下一张（1）工作表：改下拉框的当前表，页面随之切换（单元格的修改已随表格事件写入页面缓存）
     */
    private void step(IFormView view, int offset) {
        List<String> sheetNames = FillTaskHelper.getOrderSheetNames(view);
        // A combo value not among the sheets gives indexOf -1: next then moves to the first sheet
        // (index 0), while previous gives -2 and nothing changes. With sheets A, B, C and B
        // current, next gives 2 and selects C; next again gives 3, which is out of range and
        // ignored.
        int index = sheetNames.indexOf((String) view.getModel().getValue("sheetcombo")) + offset;
        if (index >= 0 && index < sheetNames.size()) {
            view.getModel().setValue("sheetcombo", sheetNames.get(index));
        }
    }

    /**
     * 前端的工作簿保存到任务，页面的任务随之更新
     */
    private boolean save(IFormView view, String arg) {
        if (HRStringUtils.isEmpty(arg)) {
            return false;
        }
        // 前端回传的工作簿（压缩或不压缩）原样保存
        String json = arg;
        // The page entity's primary key identifies the task whose stored workbook is overwritten.
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        DynamicObject fillTask = FillTaskService.ins().updateFillTask(fillTaskId, json);
        // The stored json and new update time are written back between beginInit and endInit, the
        // model's initialisation mode, so the page matches the saved task.
        view.getModel().beginInit();
        view.getModel().setValue("trepcontent_tag", json);
        view.getModel().setValue("lastrdtime", fillTask.get("lastrdtime"));
        view.getModel().endInit();
        return true;
    }

    /**
     * 校验后上报：强校验未通过打开校验结果；弱校验未通过先确认（确认后插件上报）；通过则上报
     */
    private void submit(IFormView view, AbstractFormPlugin plugin) {
        // Validation works on a serialized deep copy, so any change the check makes to its
        // argument stays off the page's entity.
        ReportVerResult result = ReportVerApplicationService.checkTask(SerializationUtils.clone(view.getModel().getDataEntity()));
        int valid = result.isValid();
        // Any validity value other than INVALID or CONFIRM falls through to a direct submit.
        if (valid == ReportVerResult.INVALID) {
            showResult(view, result);
        } else if (valid == ReportVerResult.CONFIRM) {
            // After OK, the plugin must handle the submit_confirm_callback id itself to perform
            // the submit.
            view.showConfirm(ResManager.loadKDString("表中存在校验未通过的数据，请确认是否上报？", "FillTaskCallBackHandler_2", "sihc-soehrr-business"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit_confirm_callback", plugin));
        } else {
            view.invokeOperation("submit");
        }
    }

    /**
     * 校验前端的工作簿
     */
    private ReportVerResult check(IFormView view, String arg) {
        DynamicObject fillTask = SerializationUtils.clone(view.getModel().getDataEntity());
        if (HRStringUtils.isNotEmpty(arg)) {
            // With an empty arg the copy keeps the workbook already on the page, so the stored
            // content is what gets checked.
            fillTask.set("trepcontent_tag", arg);
        }
        return ReportVerApplicationService.checkTask(fillTask);
    }

    private void showResult(IFormView view, ReportVerResult result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("soehrr_validatorresults");
        // The whole result travels as a base64 string in the checkresult custom parameter for the
        // result form to read.
        parameter.setCustomParam("checkresult", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(result));
        view.showForm(parameter);
    }

    /**
     * 引用汇总数据：所选汇总报表（页面参数 soehrr_sumreports）各表填报区的值覆盖任务同名表的填报区，前端重新加载工作簿
     */
    private void importData(SpreadModelParam param) {
        IFormView view = param.getView();
        DynamicObject sumReport = SUM_REPORT_HELPER.loadSingle(view.getFormShowParameter().getCustomParam("soehrr_sumreports"));
        SheetManager sheetManager = param.getSheetManager();
        // No summary report or no loaded sheet manager ends the import silently, with no
        // notification.
        if (sumReport == null || sheetManager == null) {
            return;
        }
        // The summary report's stored workbook is parsed into its own SheetManager, read only as
        // the copy source.
        SheetManager sumSheets = new SheetManager(null, sumReport.getString("trepcontent_tag"));
        // The current sheet is remembered so the selection loops below can change it and it can
        // still be restored afterwards.
        String current = sheetManager.getInvoker().getSheetName();
        for (DataTableManager table : sheetManager.getDataTableManagers()) {
            String sheetName = table.getSheetName();
            // Task sheets with no same-named sheet in the summary workbook keep their values.
            if (sumSheets.getInvokerByName(sheetName) == null) {
                continue;
            }
            sumSheets.selectSheet(sheetName);
            // Both managers select the same sheet so getCell(r, c) reads and writes matching
            // positions.
            sheetManager.selectSheet(sheetName);
            // Area coordinates come from the task sheet's cache and are read from the summary
            // workbook at the same coordinates.
            for (AreaSettingDto area : RepCacheService.ins().getAreas(table.getInvoker())) {
                // Only fill and dynamic areas are copied; other area kinds keep the task's own
                // content.
                if (area.getAreaSetting() != AreaSettingEnum.FILL && area.getAreaSetting() != AreaSettingEnum.DYNAMIC) {
                    continue;
                }
                SpreadSelector s = area.convert2Selector();
                // Bounds are inclusive: an area spanning rows 3 to 5 and columns 2 to 4 copies 9
                // cells.
                for (int r = s.getStartRow(); r <= s.getEndRow(); r++) {
                    for (int c = s.getStartCol(); c <= s.getEndCol(); c++) {
                        Cell from = sumSheets.getCell(r, c);
                        Cell to = sheetManager.getCell(r, c);
                        if (to != null) {
                            // A missing target cell is skipped, and a missing source cell clears
                            // the target's value.
                            to.setValue(from == null ? null : from.getValue());
                        }
                    }
                }
            }
        }
        // The original sheet is restored before caching, and the compressed workbook is then
        // pushed to the client so it reloads with the copied values.
        sheetManager.selectSheet(current);
        sheetManager.setSheetCache(view);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), sheetManager.getCompressJson());
        view.showSuccessNotification(ResManager.loadKDString("引用数据成功。", "FillTaskCallBackHandler_3", "sihc-soehrr-business"));
    }

    /**
     * 打开打回原因弹窗（填报任务详情页打回），关闭后刷新本页
     */
    private void showRepulse(IFormView view, AbstractFormPlugin plugin) {
        DynamicObject fillTask = view.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("soehrr_msgsendview");
        parameter.setCustomParam("parameteroptype", "repulse");
        parameter.setCustomParam("id", fillTask.getPkValue());
        parameter.setCustomParam("page", "repulseDetails");
        // Besides the id, the full task is passed base64-encoded, and the close callback id
        // repulsebox returns control to the plugin.
        parameter.setCustomParam("filltask", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(fillTask));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        view.showForm(parameter);
    }
}
