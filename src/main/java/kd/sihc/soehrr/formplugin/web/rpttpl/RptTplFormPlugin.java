/*
 * Runs the report template form, a spreadsheet editor in which the sample sheet is designed on one
 * tab and report areas and rules on another ("secondpage"). Each form event (data binding,
 * operations, property changes, confirm dialogs, closed child forms, spreadsheet callbacks)
 * branches on a key string and hands the work to helper and service singletons, passing the spread
 * parameter held by the base plugin. Changes that would wipe existing areas run in two phases: the
 * event shows a confirm dialog, and confirmCallBack carries out the decision under the same
 * callback id. Page cache entries, such as the current tab name and a pending property change,
 * carry state between those phases.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.GetFormulaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.listener.BeforeSelectHighlightListener;
import kd.sihc.soehrr.common.entity.PropChangeEnsure;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 *
 * @Description 报表模板
 */
public class RptTplFormPlugin extends SihcSpreadBasePlugin {

    /**
     * Sets up the spreadsheet entry, loads the legend and opens the first tab, then applies the
     * field rules that depend on the loaded data: period type visibility follows the report
     * classification, and collecttype is editable only when rpttype equals the statistics type.
     * propertyChanged reapplies both rules when those fields change.
     */
    @Override
    public void afterBindData(final EventObject eventObject) {
        super.afterBindData(eventObject);
        RptTplFormHelper.initEntrySpreadData(super.getSpreadParam());
        RptSampleFormHelper.loadLegend(this.getView());
        RptSampleFormHelper.arriveActiveTab("firstpage", super.getSpreadParam());
        final DynamicObject rptClassify = (DynamicObject) this.getModel().getValue("reportclassify");
        RptTplFormHelper.isShowPeriodType(this.getView(), rptClassify);
        final String rptType = (String) this.getModel().getValue("rpttype");
        this.getView().setEnable(HRStringUtils.equals(rptType, RptTypeEnum.STATISTICS.getType()), "collecttype");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "receivesamplejson")) {
            final OperateOption option = operate.getOption();
            // The only-save-sample option falls back to "0" when the caller did not set it.
            final String onlySaveSample = option.getVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
            RptTplFormHelper.receiveSampleSpread(super.getSpreadParam(), onlySaveSample);
        } else if (HRStringUtils.equals(operateKey, "rpt_modify")) {
            final SheetManager sheetData = super.getSheetData();
            final boolean has = RepCacheService.ins().hasAnyRptConf(sheetData.getInvoker());
            final String nowTab = (String) this.getView().getPageCache().get("cache_tab_name");
            // Confirmation is asked only when cached report configuration exists and the user is
            // on the second tab, because modifying the sample there clears areas and rules.
            // Otherwise the sample is unlocked at once. The confirmed path in confirmCallBack
            // repeats the three steps of the else branch, so changes must be made in both places.
            if (has && HRStringUtils.equals(nowTab, "secondpage")) {
                final String msg = ResManager.loadKDString("修改表样，将清除报表区域及规则，是否确定修改？", "RptTplFormPlugin_2", "sihc-soehrr-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("rpt_modify", this));
            } else {
                // Requests the sheet formulas under the clear callback id, unlocks the sample and
                // hides the modify button so it cannot be pressed twice.
                final GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_FORMULA_4CLREAR.getM());
                getFormulaCommand.invokeMethod(super.getSpreadParam());
                RptSampleFormHelper.unLockSampleByRpt(this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[]{"rpt_modify"});
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            final FormOperate source = (FormOperate) args.getSource();
            // "saveBase" defaults to "1". Unless the caller passes another value, a successful
            // save or submit also pushes the after-save spreadsheet commands to the client.
            final String onlySaveBase = source.getOption().getVariableValue("saveBase", "1");
            if (operationResult.isSuccess()) {
                if (HRStringUtils.equals(operateKey, "submit")) {
                    // Submit locks the page. Modify, unaudit and unsubmit unlock it in the branch
                    // below.
                    RptSampleFormHelper.lockOrUnLockPage(this.getSpreadParam(), true, operateKey);
                }
                if (HRStringUtils.equals(onlySaveBase, "1")) {
                    final SheetManager sheetData = super.getSheetData();
                    final List<SpreadCommand> commands = RptTplService.getInstance().afterSaveBillCommands(sheetData);
                    // All after-save commands go to the client in one batch through the client
                    // view proxy.
                    final SpreadBatchInvoker batchInvoker = SpreadBatchInvoker.getInstance(this.getCliViProxy(), this.getSpreadKey(), commands);
                    batchInvoker.call();
                }
            }
        } else if (HRStringUtils.equals(operateKey, "prevstep") || HRStringUtils.equals(operateKey, "nextstep")) {
            if (operationResult.isSuccess()) {
                final FormOperate source = (FormOperate) args.getSource();
                RptSampleFormHelper.changeTab(operateKey, super.getSpreadParam(), source.getOption());
            }
            // Edit state is reset after prev/next whether or not the step succeeded; only the tab
            // change depends on success.
            SoeHrrPageUtils.setViewEditAfterOperation(this.getView());
        } else if (HRStringUtils.equals(operateKey, "modify") || HRStringUtils.equals(operateKey, "unaudit") || HRStringUtils.equals(operateKey, "unsubmit")) {
            if (args.getOperationResult().isSuccess()) {
                RptSampleFormHelper.lockOrUnLockPage(super.getSpreadParam(), false, operateKey);
            }
        } else if (HRStringUtils.equals(operateKey, "audit") && operationResult.isSuccess()) {
            final DynamicObject rptTpl = this.getModel().getDataEntity(true);
            // On successful audit, related data is updated from the current data entity with the
            // flag "1".
            RptTplService.getInstance().updRelationData(this.getSpreadParam(), rptTpl, "1");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs pca) {
        final String changeName = pca.getProperty().getName();
        if (HRStringUtils.equals(changeName, "number")) {
            final String newNumber = (String) pca.getChangeSet()[0].getNewValue();
            final String oldNumber = (String) pca.getChangeSet()[0].getOldValue();
            // When validateNumber returns true the handler stops here, so the sheet keeps its old
            // name and no formulas are requested.
            final boolean validateNumber = RptSampleFormHelper.validateNumber(newNumber, this.getView());
            if (validateNumber) {
                return;
            }
            final SheetManager sheetData = this.getSheetData();
            if (Objects.nonNull(sheetData)) {
                // Renames the sheet from the old to the new number and writes the sheet manager
                // back to the view cache so later reads see the new name. The formulas are then
                // fetched again.
                sheetData.updateSheetName(oldNumber, newNumber);
                sheetData.setSheetCache(this.getView());
            }
            final GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_FORMULA.getM());
            getFormulaCommand.invokeMethod(super.getSpreadParam());
        } else if (Lists.newArrayList("collecttype").contains(changeName)) {
            final SheetManager sheetData = this.getSheetData();
            final String collectType = (String) pca.getChangeSet()[0].getNewValue();
            final List<AreaSettingDto> totalSummary = RepCacheService.ins().getExistAreaByType(sheetData.getInvoker(), AreaSettingEnum.TOTAL_SUMMARY);
            final List<AreaSettingDto> lockArea = RepCacheService.ins().getExistAreaByType(sheetData.getInvoker(), AreaSettingEnum.LOCK);
            // Any existing total summary or lock area makes a collect type change destructive, so
            // it must be confirmed. The old value, the new value and the field name are cached on
            // the page as a PropChangeEnsure, which confirmCallBack uses either to clear the areas
            // or to put the old value back.
            if (HRCollUtil.isNotEmpty(totalSummary) || HRCollUtil.isNotEmpty(lockArea)) {
                final PropChangeEnsure cachedEnsure = PropChangeEnsure.getByPage(this.getView());
                if (Objects.isNull(cachedEnsure)) {
                    final Object oldValue = pca.getChangeSet()[0].getOldValue();
                    String msg;
                    // The message mentions the total summary area if one exists, otherwise the
                    // lock area. A confirmation clears both kinds either way.
                    if (HRCollUtil.isNotEmpty(totalSummary)) {
                        msg = ResManager.loadKDString("修改汇总方式将清空罗列汇总区，请确认", "RptTplFormPlugin_0", "sihc-soehrr-formplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("修改汇总方式将清空锁定区，请确认", "RptTplFormPlugin_1", "sihc-soehrr-formplugin", new Object[0]);
                    }
                    new PropChangeEnsure(oldValue, collectType, changeName, false).cacheByView(this.getView());
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(changeName, this));
                } else {
                    // A change that arrives while a confirmation is still cached, such as the old
                    // value being restored from confirmCallBack, only drops the cached record and
                    // does not prompt again.
                    cachedEnsure.remove(this.getView());
                }
            } else {
                // With no such areas, the new collect type is applied to the fill areas at once
                // and the toolbar parameters are rebuilt.
                RptTplAreaService.ins().updateFillToDynamicArea(super.getSpreadParam(), collectType);
                RptTplFormHelper.genRptTplToolParam(this.getSpreadParam());
            }
        } else if (HRStringUtils.equals(changeName, "reportclassify")) {
            final DynamicObject repClassify = (DynamicObject) pca.getChangeSet()[0].getNewValue();
            RptTplFormHelper.isShowPeriodType(this.getView(), repClassify);
        } else if (HRStringUtils.equals(changeName, "rpttype")) {
            final String rptType = (String) pca.getChangeSet()[0].getNewValue();
            this.getView().setEnable(HRStringUtils.equals(rptType, RptTypeEnum.STATISTICS.getType()), "collecttype");
            // The report type value is copied into collecttype, and the cached style entry is
            // dropped so the toolbar parameters are rebuilt from scratch.
            this.getModel().setValue("collecttype", rptType);
            this.getView().getPageCache().remove("cache_spreadap_style");
            RptTplFormHelper.genRptTplToolParam(this.getSpreadParam());
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        final String callBackId = mbce.getCallBackId();
        // Any result other than Yes counts as a refusal.
        final boolean yes = MessageBoxResult.Yes.equals(mbce.getResult());
        if (Lists.newArrayList("collecttype").contains(callBackId)) {
            final PropChangeEnsure changeEnsure = PropChangeEnsure.getByPage(this.getView());
            if (yes) {
                // Clears the total summary areas for the new collect type and all lock areas, then
                // drops the pending change. The key_change_collecttype flag is cached with the
                // form show parameter so it persists for later requests on this page.
                RptTplAreaService.ins().clearTotalSummaryArea(super.getSpreadParam(), changeEnsure.getNewValue());
                RptTplAreaService.ins().clearAreaByType(super.getSpreadParam(), AreaSettingEnum.LOCK);
                RptTplFormHelper.genRptTplToolParam(this.getSpreadParam());
                changeEnsure.remove(this.getView());
                this.getView().getFormShowParameter().setCustomParam("key_change_collecttype", Boolean.TRUE);
                this.getView().cacheFormShowParameter();
            } else {
                // On refusal the field is set back to the cached old value, which restores the
                // model to its state before the edit.
                this.getModel().setValue(changeEnsure.getFieldName(), changeEnsure.getOldValue());
            }
        } else if (HRStringUtils.equals(callBackId, CallBackEnum.CLEAR_AREA.getM()) && yes) {
            RptTplFormHelper.clearArea(super.getSpreadParam(), this, true);
        } else if (HRStringUtils.equals(callBackId, "rpt_modify") && yes) {
            final GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_FORMULA_4CLREAR.getM());
            getFormulaCommand.invokeMethod(super.getSpreadParam());
            RptSampleFormHelper.unLockSampleByRpt(this.getView());
            this.getView().setVisible(Boolean.FALSE, new String[]{"rpt_modify"});
        } else if (CallBackEnum.DEL_DATA_CHECK.getM().equals(callBackId) && yes) {
            RptTplValidatorService.getInstance().clearValidators(super.getSpreadParam());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers a listener that runs before each cell selection on this form's spreadsheet.
        final BeforeSelectHighlightListener rangeListener = new BeforeSelectHighlightListener(this.getView(), this.getSpreadKey());
        this.registerBeforeEvent(ActionNameEnum.CELL_SELECT, rangeListener);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent cce) {
        super.closedCallBack(cce);
        final String actionId = cce.getActionId();
        if (HRStringUtils.equals(actionId, "soehrr_rpttplarea_auto")) {
            // The auto-area child form returns a map from sheet selections to their settings,
            // which is drawn onto the spreadsheet.
            final Map<SpreadSelector, AutoAreaSettingDto> areaMap = (Map<SpreadSelector, AutoAreaSettingDto>) cce.getReturnData();
            RptTplFormHelper.drawAutoArea(areaMap, super.getSpreadParam());
        } else if (HRStringUtils.equals(actionId, "soehrr_setvalidators")) {
            final Map<String, Object> result = (Map<String, Object>) cce.getReturnData();
            // An empty result from the validator form ends here without touching the spreadsheet.
            if (HRMapUtils.isEmpty(result)) {
                return;
            }
            final DynamicObject validator = (DynamicObject) result.get("data");
            RptTplFormHelper.setDataValidation(validator, super.getSpreadParam());
        }
    }

    @Override
    public void spreadCallBack(final SpreadCBackParam param) {
        final String methodName = param.getMethodName();
        // Callbacks without a method name are ignored. All others are dispatched by name to the
        // callback handler, together with their argument, the spread parameter and this plugin.
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        RptTplCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 样表相关字段的变化不计入单据变更
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity(true),
                new String[]{"islocksample", "samplejson_tag"});
    }
}
