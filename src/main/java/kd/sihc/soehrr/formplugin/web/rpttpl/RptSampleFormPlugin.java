/*
 * Drives the sample-sheet page that sits inside a report template page. On binding, it takes
 * compressed spreadsheet JSON from the parent view and pushes it to the client spreadsheet. It
 * then configures the workbook, toolbar, ribbon and sheet name in one batch and loads the
 * variables for the template's current entry. Form operations become client spreadsheet commands
 * that lock or unlock the sheet, or that ask the client to return formulas or JSON. Those answers
 * come back through spreadCallBack, which routes them by method name. The template number is kept
 * in the model field "number" at bind time and read back when the sheet is unlocked, so binding
 * must happen before "rpt_modify".
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CopyTypeCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetFormulaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SampleToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetSheetNameCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptionsSampleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplToolBarAskExecutor;
import kd.sihc.soehrr.business.listener.AfterSetFormulaSelectListener;
import kd.sihc.soehrr.business.listener.UpdRunVarListener;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.tuple.Pair;

public class RptSampleFormPlugin extends SihcSpreadBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The JSON is read from the parent view, so this page needs that parent. The same
        // compressed string is reused below to build the sheet manager.
        String compressJson = SoeHrrPageUtils.getSpreadJsonByPView(this.getView().getParentView());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), compressJson);
        // The opener passes the template number as custom parameter "number". It is copied into
        // the model so that later operations can query the template again.
        String rptTplNumber = (String)getView().getFormShowParameter().getCustomParam("number");
        getModel().setValue("number", rptTplNumber);
        // Only the listed fields are loaded. "islocksample" is read below, and the whole object is
        // passed to the toolbar, entry-id and variable helpers.
        DynamicObject rptTpl = RptTplService.getInstance().queryFieldByNumber(rptTplNumber, false,
                        new String[]{"reportclassify", "collecttype", "islocksample", "isnewversion", "isnowedit", "rpttype"});
        //设置sheetName
        SetSheetNameCommand sheetNameCommand = new SetSheetNameCommand(new String[]{rptTplNumber});
        SetWorkbookOptionsSampleCommand setWorkbookOptionsCommand = new SetWorkbookOptionsSampleCommand(false);
        CopyTypeCommand copyTypeCommand = new CopyTypeCommand(Collections.singletonList(Pair.of(0, 1))); // 复制粘贴格式
        SampleToolbarGroupsCommand toolbarGroupsCommand = RptSampleFormHelper.genSampleToolParam(rptTpl);//工具条
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        // The ribbon code "4" is hidden here and hidden again by "rpt_modify". Locking and
        // unlocking use code "3" instead.
        HideRbForConfigCommand hideRbForConfigCommand = new HideRbForConfigCommand( "4");
        // All six commands go to the client in one batch call instead of one call per command.
        SpreadBatchInvoker.getInstance(this.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{
                        setWorkbookOptionsCommand, toolbarGroupsCommand, hideRbForConfigCommand,
                        setBtnVisCommand, sheetNameCommand, copyTypeCommand}))
                .call();
        long currentEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
        SpreadCommandHelper.genSheetManagerByView(this.getView(), compressJson);
        // Passes true here, while the same load after "rpt_modify" passes false.
        RptSampleFormHelper.loadVarsByRptTpl(this.getSpreadParam(), rptTpl, currentEntryId, true); // 加载变量
        final boolean islocksample = rptTpl.getBoolean("islocksample");// 样表是否已锁定
        // A locked sample reuses the "locksheet" operation, which runs the lock branch of
        // beforeDoOperation. It also shows the parent's "rpt_modify" button so the user can
        // unlock.
        if (islocksample) {
            this.getView().invokeOperation("locksheet");
            this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{"rpt_modify"});
            // The visibility change belongs to the parent view, so the parent's pending actions
            // are sent explicitly from this child's request.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "locksheet")) { // 样表页锁定
            // Only the sheet named "Sheet1" is locked; sheets with other names stay editable.
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonList("Sheet1"));
            // 锁定所有工具条
            SpreadClientInvoker.invokeLockAllToolbarItems(this.getCliViProxy(), this.getSpreadKey(), true);
            new HideRbForConfigCommand( "3").invokeMethod(super.getSpreadParam());// 隐藏配置菜单
        } else if (HRStringUtils.equals(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), operateKey)) { // 点下一步时, 获取spreadjson
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_SAMPLE_FORMULAS.getM());
            getFormulaCommand.invokeMethod(super.getSpreadParam());
        } else if (HRStringUtils.equals(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), operateKey)) { // 点保存时, 获取json保存
            // For saving, the client returns the JSON under ONLY_SAVE_SAMPLE, and spreadCallBack
            // passes it to the sample callback handler.
            GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.ONLY_SAVE_SAMPLE.getM());
            getSpreadJsonCommand.invokeMethod(super.getSpreadParam());
        } else if (HRStringUtils.equals(operateKey, "rpt_modify")) { // 样表页修改
            SpreadClientInvoker.invokeUnLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonList("Sheet1"));
            // 解锁所有工具条
            SpreadClientInvoker.invokeLockAllToolbarItems(this.getCliViProxy(), this.getSpreadKey(), false);
            // This reverses the lock. Ribbon code "3" is shown again with setHide(false), while
            // code "4" is reissued with its default state, as at bind time.
            HideRbForConfigCommand showCommand = new HideRbForConfigCommand("3");// 显示配置菜单
            showCommand.setHide(false);
            showCommand.invokeMethod(super.getSpreadParam());
            showCommand = new HideRbForConfigCommand( "4");
            showCommand.invokeMethod(super.getSpreadParam());
            // Reads the number stored in the model at bind time. Before binding it would be unset.
            String rptTplNumber = (String)getModel().getValue("number");
            DynamicObject rptTpl = RptTplService.getInstance().queryFieldByNumber(rptTplNumber, false,
                            new String[]{"reportclassify", "collecttype", "islocksample", "isnewversion", "isnowedit", "rpttype"});
            long currentEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
            RptSampleFormHelper.loadVarsByRptTpl(this.getSpreadParam(), rptTpl, currentEntryId, false); // 加载变量
        } else if (HRStringUtils.equals(operateKey, CallBackEnum.SAMPLE_INIT_FORMULAS.getM().toLowerCase(Locale.ROOT))) {
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.SAMPLE_INIT_FORMULAS.getM());
            // This overload targets the view proxy and spread key instead of the spread parameter.
            getFormulaCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        }
    }

    @Override
    public void spreadCallBack(SpreadCBackParam spreadCBackParam) {
        String methodName = spreadCBackParam.getMethodName();
        // Callbacks with an empty or null method name are dropped silently.
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        // Only the formula-page request is handled here. Every other method name goes to
        // RptSampleCallBackHandler together with this plugin.
        if (CallBackEnum.OPEN_FORMULA_JSON.getM().equals(methodName)) {
            RptTplFormHelper.showFormulaPage(spreadCBackParam.getCusArg(), this, super.getSpreadParam(), spreadCBackParam.getArg());
        } else {
            RptSampleCallBackHandler.ins().invokeMethod(methodName, spreadCBackParam.getArg(), super.getSpreadParam(), this);
        }
    }

    @Override
    public void toolBarAskExecute(SpreadCBackParam spreadCBackParam) {
        super.toolBarAskExecute(spreadCBackParam);
        // The base handler runs first, then the report-template executor gets the same parameter.
        RptTplToolBarAskExecutor.ins().invokeMethod(spreadCBackParam, super.getSpreadParam(), this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs before each cell value update, so the run variables follow what the user types.
        UpdRunVarListener updRunVarListener = new UpdRunVarListener(this.getView()); // 单元格值更新时，更新运行变量
        this.registerBeforeEvent(ActionNameEnum.UPDATE_VALUE, updRunVarListener);
        // Runs after each cell selection and gets the spread parameter to guide formula picking.
        AfterSetFormulaSelectListener afterSetFormulaSelectListener = new AfterSetFormulaSelectListener(super.getSpreadParam()); // 函数选择引导参照处理
        this.registerAfterEvent(ActionNameEnum.CELL_SELECT, afterSetFormulaSelectListener);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cce) {
        super.closedCallBack(cce);
        String actionId = cce.getActionId();
        // Results from the formula page come back under "soehrr_setformula". An empty or null map
        // means nothing was chosen, and the method returns.
        if (HRStringUtils.equals(actionId, "soehrr_setformula")) { // 公式设置或选择后回传的值
            Map<String, Object> result = (Map)cce.getReturnData();
            if (HRMapUtils.isEmpty(result)) {
                return;
            }
            // The chosen cell is serialized into the show parameter and cached. This lets the
            // GET_FORMULA_4SAVESHEET callback, which arrives in a later request, read "cell".
            this.getView().getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(result.get("cell")));
            getView().cacheFormShowParameter();
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(CallBackEnum.GET_FORMULA_4SAVESHEET.getM());
            getFormulaCommand.invokeMethod(super.getSpreadParam());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only a Yes on the "has_no_formulas" confirmation continues. Any other answer leaves the
        // template page where it is.
        if (HRStringUtils.equals(callBackId, "has_no_formulas") && MessageBoxResult.Yes.equals(mbce.getResult())) { // 报表模板页 点下一步，样表内容为空弹出的二次确认框，点是时
            // 调用当前页下一步
            IFormView rptTplView = this.getView().getParentView(); // 报表模板那页
            OperateOption option = OperateOption.create();
            // The variable "has_no_formulas" = "0" travels with the parent's "nextstep" operation
            // through this option.
            option.setVariableValue("has_no_formulas", "0");
            rptTplView.invokeOperation("nextstep", option); // 报表模板页 - 下一步
            // The operation ran on the parent view, so its resulting actions are sent to the
            // client explicitly.
            this.getView().sendFormAction(rptTplView);
        }
    }
}
