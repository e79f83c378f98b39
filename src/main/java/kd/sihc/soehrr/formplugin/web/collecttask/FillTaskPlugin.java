/*
 * Drives a form where an organisation fills in report data in a browser spreadsheet control.
 * Before binding, it loads the gzip-compressed workbook JSON, sends it to the client with a batch
 * of setup commands, fills the header labels, and locks or unlocks sheets and cell areas by bill
 * and task status. Later events (step buttons, sheet switches, toolbar row requests, operations
 * and dialog callbacks) mostly ask the client for the current workbook JSON under a callback name.
 * The client's answer returns through spreadCallBack, which passes it to FillTaskCallBackHandler.
 * The active sheet lives in the model field sheetcombo, and most helpers read it through
 * getActiveSheetName, so that field must be set before any sheet-specific lookup runs.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.CopyTypeCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.AnnotationHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.RowOperateAskExecutor;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * One plugin instance serves one form view. It also implements UploadListener, so attachment
 * uploads on the panel pass through upload() before they are stored.
 */
@SuppressWarnings("unchecked")
public class FillTaskPlugin extends SihcSpreadBasePlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);

    /**
     * Service handles are looked up once per class and shared by all plugin instances, through two
     * different ServiceFactory classes. REPORT_QUERY_SERVICE and reportQueryService are different
     * types from different packages despite the similar names, so check which one a call needs.
     */
    private static final ReportQueryService REPORT_QUERY_SERVICE = ServiceFactory.getService(ReportQueryService.class);
    private static final RepCacheService repCacheService =
        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(RepCacheService.class);
    private static final kd.sihc.soehrr.business.domain.report.ReportQueryService reportQueryService =
        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(kd.sihc.soehrr.business.domain.report.ReportQueryService.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE =
        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(FillTaskQueryService.class);
    private static final SummaryReportQueryHelper SUMMARY_REPORT_QUERY_HELPER =
        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final ReportService REPORTSERVICE =
        kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(ReportService.class);
    /**
     * The date formatters are instance fields rather than static ones. SimpleDateFormat keeps
     * mutable state, so each plugin instance has its own. The day pattern is used for the fill
     * cycle and stop date, and the seconds pattern is used for the last update time.
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat STOP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);

    /* 关闭页面时设置不会被改变的字段 以免被错误的认为是"单据发生变化" */
    private static final String[] UN_CHANGED_PROPS =
        new String[] {"sheetcombo", "description", "trepcontent_tag", "reportcontent_tag", "trepcontent",
            "reportcontent", "msgcontent",};

    /**
     * Registers the two step buttons and export for clicks and the tbmain toolbar for item clicks.
     * It also adds this plugin as upload listener on attachmentpanelap, so upload() can write the
     * sheet name into each file description.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        this.addItemClickListeners("tbmain");
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Registers the before-event listener for multi-value cell updates through initSpreadListener,
     * after the base plugin has set up its own state.
     */
    @Override
    public void initialize() {
        super.initialize();

        initSpreadListener();
    }

    /**
     * Entry point for answers from the client spreadsheet. methodName is the callback name chosen
     * when a GetSpreadJsonCommand was sent from this plugin (for example next step, save, import
     * or repulse). A call with an empty name is ignored without any other effect.
     */
    @Override
    public void spreadCallBack(final SpreadCBackParam param) {
        final String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }

        // The sheet manager is pointed at this page's cache before dispatch, so the handler reads
        // and writes sheet state belonging to this page.
        SheetManager sheetManager = this.getSpreadParam().getSheetManager();
        sheetManager.setSheetCache(this.getPageCache());

        // FillTaskCallBackHandler picks the routine by methodName and receives the arg, the spread
        // parameters and this plugin, so the routine can act on the view.
        FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(), this.getSpreadParam(), this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Prepares the page before controls bind: it loads the workbook, configures the spreadsheet,
     * fills the header labels and applies sheet locks. When no workbook JSON is stored it returns
     * right after setting the app id, so no spreadsheet setup, labels, attachment count or locks
     * are applied.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        ReportApplicationService.dataRetrival(dataEntity);
        // Forces the app id soehrr on the show parameter, whatever form opened this one.
        this.getView().getFormShowParameter().setAppId("soehrr");
        String json = FillTaskHelper.getJson(this.getView());
        if (StringUtils.isEmpty(json)) {
            return;
        }
        // The stored JSON is gzip-compressed. It is uncompressed here only for parsing; the
        // original compressed string is what gets sent to the client unless the approval branch
        // below replaces it.
        String uncompressJson = GzipTools.uncompressJson(json);
        JSONObject spreadJonObject = JSONObject.parseObject(uncompressJson);

        FillTaskHelper.initEntrySpreadData(this.getView(), spreadJonObject);
        // A businessKey custom parameter marks an approval opening. In that case, marks and
        // data-class comments are stripped from the parsed JSON and the result is recompressed, so
        // the client receives the stripped workbook.
        String bizKey = (String)this.getView().getFormShowParameter().getCustomParam("businessKey");
        // 填报审批时删除批注参数
        if (HRStringUtils.isNotEmpty(bizKey)) {
            AnnotationHelper.deleteMark(spreadJonObject);
            AnnotationHelper.deleteDataClassComment(spreadJonObject);
            json = GzipTools.compressJson(spreadJonObject.toJSONString());
        }

        // The workbook is sent to the client first. The setup commands follow afterwards in one
        // batch.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);
        // 设置表格gcParam
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        // 填报时的工作簿选项
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand =
            new SetWorkbookOptions4FillTaskCommand(Boolean.FALSE);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(Boolean.FALSE);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        // from=trace marks an opening from the fill tracking list. The same test is repeated in
        // beforeDoOperation and afterBindData.
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        String taskStatus = dataEntity.getString("taskstatus");
        // && binds before ||, so this is true for a trace opening in task status B, or for task
        // status E from any kind of opening.
        boolean canCommentOne = isTraceInfo && HRStringUtils.equals("B", taskStatus) || HRStringUtils.equals("E", taskStatus);
        // Bill statuses A, F and G count as editable here and in every other editability check of
        // this class.
        boolean isEdit = HRStringUtils.equals("A", dataEntity.getString("billstatus"))
            || HRStringUtils.equals("F", dataEntity.getString("billstatus"))
            || HRStringUtils.equals("G", dataEntity.getString("billstatus"));
        boolean canCommentTwo = !isTraceInfo && isEdit;
        // The view layout is used only when neither comment condition holds; otherwise the edit
        // layout is used. Example: a normal opening with bill status B and task status A gives
        // false for both conditions, so FILLTASKVIEW is chosen.
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(
            !canCommentOne && !canCommentTwo ? PageTypeEnum.FILLTASKVIEW.getNum() : PageTypeEnum.FILLTASKEDIT.getNum());
        // 确定是否是明细表 明细表才显示另一个批注按钮
        DynamicObject rptTplByFillTask =
            reportQueryService.getRptTplByFillTask((Long)this.getModel().getDataEntity().getPkValue(), getActiveSheetName());
        String rptType = HRObjectUtils.isEmpty(rptTplByFillTask) ? null
            : rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
        // A detail template in an editable bill gets the detail edit layout, replacing whatever
        // layout was chosen above.
        if (isEdit && RptTypeEnum.DETAIL.getType().equals(rptType)) {
            hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAIL.getNum());
        }
        // All five setup commands go to the client together, in the listed order.
        SpreadBatchInvoker
            .getInstance(this.getSpreadParam(),
                Lists.newArrayList(new SpreadCommand[] {setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand,
                    setBtnVisCommand, hideCommand}))
            .call();
        // 加载单元格信息
        FillTaskService.ins().initCacheData(this.getSpreadParam());
        FillTaskHelper.setEnableStep(this.getView(), spreadJonObject);
        // 填报组织名称
        DynamicObject disunit = (DynamicObject)this.getModel().getValue("disunit");
        // The organisation label keeps its design-time text when disunit is empty.
        if (!HRObjectUtils.isEmpty(disunit)) {
            Label orglable = (Label)this.getView().getControl("orglable");
            orglable.setText(disunit.getString("name"));
        }
        // 填报周期
        if (!"D".equals(taskStatus)) {
            Date startTime = (Date)this.getModel().getValue("starttime");
            Date endTime = (Date)this.getModel().getValue("endtime");
            if (!Objects.isNull(startTime) && !Objects.isNull(endTime)) {
                Label filltaskcycle = (Label)this.getView().getControl("filltaskcycle");
                filltaskcycle.setText(SIMPLE_DATE_FORMAT.format(startTime) + "-" + SIMPLE_DATE_FORMAT.format(endTime));
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"fillcycleflex"});
        }
        // 填报附件
        Long solutionId = (Long)this.getModel().getValue("solution");
        List<Map<String, Object>> collectTaskAttachments =
            AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!collectTaskAttachments.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"attachmentflex"});
            Label attachmentNumAp = (Label)this.getView().getControl("attachmentnum");
            attachmentNumAp.setText(String.valueOf(collectTaskAttachments.size()));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"attachmentflex"});
        }

        // Shows the last update time down to seconds, or a dash when the value is missing or not a
        // Date.
        Label updateTimeAp = (Label)this.getView().getControl("updatetimeap");
        Object lasrRdTime = this.getModel().getValue("lastrdtime");
        if (!Objects.isNull(lasrRdTime) && lasrRdTime instanceof Date) {
            updateTimeAp.setText(SIMPLE_DATETIME_FORMAT.format((Date)lasrRdTime));
        } else {
            updateTimeAp.setText("-");
        }

        // The stop date label is filled only for task status D, matching afterBindData, which
        // shows the stop rows only in that status.
        if ("D".equals(taskStatus)) {
            Label stopTimeAp = (Label)this.getView().getControl("stoptimeap");
            Object stopTime = this.getModel().getValue("stoptime");
            if (!Objects.isNull(stopTime) && stopTime instanceof Date) {
                stopTimeAp.setText(STOP_DATE_FORMAT.format((Date)stopTime));
            } else {
                stopTimeAp.setText("-");
            }
        }
        // 下发说明
        Object desc = this.getModel().getValue("desc");
        if (Objects.isNull(desc) || desc instanceof String && HRStringUtils.isEmpty((String)desc)) {
            this.getModel().setValue("desc", "-");
        }
        // 作废原因
        if ("D".equals(taskStatus)) {
            Object stopReason = this.getModel().getValue("stopreason");
            if (Objects.isNull(stopReason) || stopReason instanceof String && HRStringUtils.isEmpty((String)stopReason)) {
                this.getModel().setValue("stopreason", "-");
            }
        }
        // The legend is loaded only while the page cache has no legend entry.
        if (HRStringUtils.isEmpty(getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }
        // setSheetAndButtonShow sends the active-sheet command to the client, so it runs after the
        // workbook was sent. initAllSheetLockOrUnLockCellMethod then locks every sheet and, for
        // editable bills, reopens the fill areas.
        setSheetAndButtonShow();
        initAllSheetLockOrUnLockCellMethod();
        // 判断流程链是否显示
        String billStatus = this.getModel().getValue("billstatus").toString();
        this.getView().setVisible(!(HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus)),
            new String[] {"apprrecordflex", "viewflowchart"});
    }

    /**
     * Sets button and panel visibility by how the form was opened and by bill and task status, and
     * locks sheets where editing is not allowed. All action buttons start hidden; exactly one of
     * three branches (approval, trace, normal opening) shows some again, and a pending mutex can
     * hide them once more.
     */
    @Override
    public void afterBindData(final EventObject eventObject) {
        super.afterBindData(eventObject);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        String taskStatus = (String)this.getModel().getValue("taskstatus");
        // The stop time and stop reason rows are visible only for task status D.
        if ("D".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"stoptimeflex", "stopreasonflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"stoptimeflex", "stopreasonflex"});
        }
        // Clears the changed flag, so values written during beforeBindData, such as the dash
        // placeholders, do not mark the bill as modified.
        this.getModel().setDataChanged(false);

        // 任务状态：B-已上报 D-已作废 状态只能查看
        // 如果来源于审批中心，不可编辑
        String bizKey = (String)this.getView().getFormShowParameter().getCustomParam("businessKey");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");

        // Starts from all action buttons hidden, so each branch below only needs to list the
        // buttons it shows.
        this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "report", "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox"});
        // 默认隐藏打回 审批流程链按钮,根据填报来源及任务状态做进一步控制

        if (bizKey != null && !HRStringUtils.equals(billStatus, "G")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"apprrecordflex"});
            lockAllSheet();
            setVisableFromMsg();
        } else if (!Objects.isNull(customParam) && "trace".equals(customParam)) {
            lockAllSheet();
            setVisableFromCollView(taskStatus);
            this.getView().setVisible(Boolean.FALSE, new String[] {"statusflex"});
        } else {
            // For a normal opening, task status B or D locks every sheet. A non-zero hatchsolution
            // picks the collection-task rules; a null or zero value picks the plain fill rules.
            if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
                lockAllSheet();
            }
            Long hatchSolutionId = (Long)this.getModel().getValue("hatchsolution");
            if (hatchSolutionId != null && hatchSolutionId != 0L) {
                setVisableHasColltaskView(billStatus, taskStatus);
            } else {
                setVisableFromFillTask(billStatus, taskStatus);
            }
        }

        // A pending modify mutex on this bill overrides every branch above: all sheets are locked
        // and every action button, export included, is hidden.
        DynamicObject[] hasMutex = LockApplicationService.checkHasMutex(this.getView().getEntityId(),
            Collections.singletonList(this.getModel().getValue("id")), "modify");
        if (!HRArrayUtils.isEmpty(hasMutex)) {// 有互斥操作 则锁定所有sheet 不允许编辑 隐藏相关按钮
            lockAllSheet();
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"bar_save", "report", "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "export"});
        }
    }

    /**
     * The previous and next buttons do not switch sheets directly. They ask the client for the
     * workbook JSON under the step callback names, and navigation continues in the handler when
     * the answer reaches spreadCallBack.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if ("filltaskpreviousstep".equals(key)) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.PREVIOUS_STEP.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        }
        if ("filltasknextstep".equals(key)) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.NEXT_STEP.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        }
    }

    /**
     * Export builds the file name from the task name and today's date in basic ISO form joined by
     * an underscore. Example: a task named Q gives Q_ followed by eight date digits. The client
     * then produces the Excel file.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("export".equals(itemKey)) {
            HashMap<String, String> map = Maps.newHashMapWithExpectedSize(1);
            map.put("fileName", String.join("_", (String)this.getModel().getValue("name"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getCliViProxy(), this.getSpreadKey(), map);
        }
    }

    /**
     * Only sheetcombo changes are handled. The new sheet is applied first, then, in editable bills
     * only, the ribbon layout is reset for the new sheet's template type. Non-editable bills keep
     * the layout chosen in beforeBindData.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("sheetcombo".equals(name)) {
            setSheetAndButtonShow();
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isEdit = HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus)
                || HRStringUtils.equals("G", billStatus);
            DynamicObject rptTplByFillTask =
                reportQueryService.getRptTplByFillTask((Long)this.getModel().getDataEntity().getPkValue(), getActiveSheetName());
            // A sheet with no linked template returns after the sheet switch and leaves the ribbon
            // unchanged.
            if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
                return;
            }
            String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
            if (isEdit) {
                // 可编辑状态下 明细表头隐藏 明细表内容 显示
                if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
                    // A detail template sends the edit layout plus the detail-fill group with hide
                    // switched off, so that group becomes visible while the detail header stays
                    // hidden.
                    HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDIT.getNum());
                    HideRbForConfigCommand detailFillShowCommand = new HideRbForConfigCommand(PageTypeEnum.DETAILFILLSHOWCOMMAND.getNum());
                    detailFillShowCommand.setHide(false);
                    SpreadBatchInvoker.getInstance(this.getSpreadParam(),
                        Lists.newArrayList(new SpreadCommand[] {hideCommand, detailFillShowCommand})).call();
                } else {
                    // A non-detail template sends only the edit layout, so the detail-fill group
                    // is not re-shown.
                    HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDIT.getNum());
                    SpreadBatchInvoker.getInstance(this.getSpreadParam(),
                        Lists.newArrayList(new SpreadCommand[] {hideCommand})).call();
                }
            }
        }
    }

    /**
     * Handles row insert and delete requests from the spreadsheet toolbar. The request kind is
     * told apart by payload type: a List means delete, and a Map means insert with a count. Both
     * are allowed only when the active sheet has a fill or total area and its template is a detail
     * template.
     */
    @Override
    public void toolBarAskExecute(final SpreadCBackParam spreadCBackParam) {
        super.toolBarAskExecute(spreadCBackParam);

        Object spreadParam = spreadCBackParam.getSpreadParam();
        // 获取当前工作表 填报区数据
        AreaSettingDto fillOrTotalArea = getAreaSettingDto();
        if (Objects.isNull(fillOrTotalArea)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅填报区允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
            return;
        }
        RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
        try {
            if (spreadParam instanceof List) {
                // 删除行特定逻辑：只有明细报表可以删除行
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("仅明细表可删除行。", "FillTaskListPlugin_22", "sihc-soehrr-formplugin"));
                    return;
                }
                spreadCBackParam.setMethodName(AskExecuteEnum.DELETE_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, this.getSpreadParam(), this);
            } else if (spreadParam instanceof Map) {
                // 增行特定逻辑：只有明细表可以增加行
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可插入行。", "FillTaskListPlugin_21", "sihc-soehrr-formplugin"));
                    return;
                }
                LinkedHashMap param = (LinkedHashMap)spreadParam;
                // The cast and the unboxing of count sit inside the try. A payload that is not a
                // LinkedHashMap, or one without a count, therefore ends in the generic conversion
                // tip through the catch.
                Integer count = (Integer)param.get("count");
                // Inserts of up to 999 rows in one request go through. Larger counts only get a
                // tip and no rows are inserted.
                if (count < 1000) {
                    spreadCBackParam.setMethodName(AskExecuteEnum.INSERT_ROW.getM());
                    RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, this.getSpreadParam(), this);
                    // After an insert, lock and unlock ranges are sent again for every linked
                    // template, so the cell locks follow the area data as it stands after the
                    // insert.
                    lockOrUnLockSheets(FillTaskHelper.getOrderSheetNames(this.getView()));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("单次增行最大值999。", "FillTaskListPlugin_12", "sihc-soehrr-formplugin"));
                }
            }
        } catch (Exception e) {
            // Any failure of the row operation is logged at info level and reported to the user
            // with a generic tip. Nothing is rethrown.
            LOG.info("toolBarAskExecute exception {}", e);
            this.getView().showTipNotification(ResManager.loadKDString("操作转换异常，请联系管理员。", "FillTaskListPlugin_13", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * Checks form operations against the bill and task status re-queried by id, not the values in
     * the model. For save, report and data check it also asks the client for the workbook, so the
     * matching callback receives the current sheet data.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // 填报跟踪列表跳转标识
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            // Opening from the fill tracking list sets an operation variable that skips the data
            // permission check for the operation.
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
        final String operateKey = operate.getOperateKey();
        long fillTaskId = this.getModel().getDataEntity().getLong("id");
        final DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
        String billStatus = fillTask.getString("billstatus");
        String taskStatus = fillTask.getString("taskstatus");
        // flag means the queried bill status is editable, that is A, G or F.
        boolean flag = HRStringUtils.equals(billStatus, "A") ||
            HRStringUtils.equals(billStatus, "G") ||
            HRStringUtils.equals(billStatus, "F");
        // 是否来源于填报跟踪
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // Save rule: a normal opening needs an editable bill, and a trace opening needs task
        // status B. Example: a trace opening with task status C cancels with the reported-only
        // tip.
        if (HRStringUtils.equals(operateKey, "save")) {
            // 非填报跟踪时仅可编辑状态允许保存 填报跟踪时仅已上报允许保存
            if (!isTraceInfo && !flag) {
                this.getView().showTipNotification(ResManager.loadKDString("仅暂存或待重新提交或待重新上报的数据才允许保存。", "FillTaskListPlugin_19",
                    "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }else if (isTraceInfo && !HRStringUtils.equals(taskStatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许保存。", "FillTaskListPlugin_23",
                        "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
            if (args.isCancel()) {
                return;
            }
            // The save operation is not cancelled. The client is also asked for the workbook under
            // the save callback name.
            GetSpreadJsonCommand spreadJsonCommand =
                new GetSpreadJsonCommand(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        } else if (HRStringUtils.equals(operateKey, "reporttest")) {
            // 填报任务 调试接口
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.FILLTASK_AUDIT_REPORT.getM());
            // The debug report command is sent through the spread parameters rather than the
            // client proxy.
            spreadJsonCommand.invokeMethod(this.getSpreadParam());
        } else if (HRStringUtils.equals(operateKey, "beforereport")) {
            // 非填报状态下禁止 一键上报
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("仅暂存或待重新提交或待重新上报的数据才允许上报。", "FillTaskListPlugin_4",
                    "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else {
                GetSpreadJsonCommand spreadJsonCommand =
                    new GetSpreadJsonCommand(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
                spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
            }
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            rejectRecord(args, flag);
        } else if (HRStringUtils.equals(operateKey, "datacheck")) {
            // 非填报状态下禁止 校验
            dataCheck(args, flag);
        } else if ("importandcoverdata".equals(operateKey)) {
            // 引用数据
            importData(billStatus, args);
        }else if ("repulsebox".equals(operateKey) && isTraceInfo && !"B".equals(fillTask.getString("taskstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许打回。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Two confirm flows are handled. submit_confirm_callback runs submit on Yes. importdata,
     * raised from closedCallBack after a summary report is picked, checks the user's permission
     * before asking the client for the workbook.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(callBackId)) {
            this.getView().invokeOperation("submit");
        }
        if (MessageBoxResult.Yes.equals(result) && "importdata".equals(callBackId)) {
            // Checks a fixed permission item on soehrr_filltask for the current user. Without it,
            // only a tip is shown and nothing is imported.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soehrr",
                "soehrr_filltask", "439PM5=G0R3=");
            if (hasPerm) {
                GetSpreadJsonCommand getSpreadJsonCommand =
                    new GetSpreadJsonCommand(CallBackEnum.FILLTASK_IMPORT_DATA.getM());
                getSpreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“引用数据”权限，请联系管理员。", "FillTaskListPlugin_11",
                    "sihc-soehrr-formplugin"));
            }
        }
    }

    /**
     * Acts only when the operation result exists and reports success; failed operations leave the
     * page as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = ((FormOperate)args.getSource());
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            // After a successful repulse, the client is asked for the workbook under the
            // after-repulse callback name.
            if ("repulsebox".equals(operateKey)) {
                GetSpreadJsonCommand spreadJsonCommand =
                    new GetSpreadJsonCommand(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM());
                spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
            } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                // After a successful save or submit, each data table with a fill or total area
                // updates the stored fill area of this task from its template number, entry id and
                // area point. Tables without such an area are dropped by the nonNull filter.
                SheetManager sheetManager = super.getSheetData();
                List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
                dataTableManagers.stream()
                    .map(dataTableManager -> RepCacheService.ins().getFillOrTotalArea(dataTableManager.getInvoker()))
                    .filter(Objects::nonNull).forEach(fillOrTotalArea -> {
                        String rptTplNumber = fillOrTotalArea.getRptTplNumber();
                        long rptTplEntryId = fillOrTotalArea.getRepEntryId();
                        String areaPoint = fillOrTotalArea.getAreaPoint();
                        Long fillTaskId = (Long)this.getModel().getDataEntity().getPkValue();
                        REPORTSERVICE.updateFillAreaWhenFillTask(areaPoint, fillTaskId, rptTplEntryId, rptTplNumber);
                    });
                // Only submit reloads the form, so the page shows the new statuses.
                if ("submit".equals(operateKey)) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Sets each uploaded file's description to the active sheet's display name, so an attachment
     * records which sheet was open. Each url entry is cast to a LinkedHashMap of strings, and the
     * array is written back to the event.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // 附件描述设置为当前工作表名称
        Arrays.stream(urls).forEach(url -> {
            ((LinkedHashMap<String, String>)url).put("description", getActiveSheetNameDesc());
        });
        evt.setUrls(urls);
    }

    /**
     * Marks the listed display-only fields as not being business changes, so closing the page does
     * not treat the bill as changed because of them.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    /**
     * Closing the repulse dialog always refreshes the form. A summary report list closed with a
     * selection stores the first selected primary key as the soehrr_sumreports custom parameter,
     * caches the show parameter so the key persists, and asks for confirmation under importdata.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final Object returnData = closedCallBackEvent.getReturnData();
        if (HRStringUtils.equals("repulsebox", closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if (returnData != null && HRStringUtils.equals("soehrr_sumreports", closedCallBackEvent.getActionId())) {
            this.getView().getFormShowParameter().setCustomParam("soehrr_sumreports",
                ((ListSelectedRowCollection)returnData).getPrimaryKeyValues()[0]);
            this.getView().cacheFormShowParameter();
            this.getView().showConfirm(ResManager.loadKDString("引用汇总数据后，将覆盖当前填报的数据，请确认是否引用？", "FillTaskPlugin_3", "sihc-soehrr-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdata"));
        }
    }

    /**
     * Shows the task's repulse records in a modal box, passing them Base64-serialized as the
     * records custom parameter. A non-editable bill is cancelled with a tip; a task with no
     * records gets a tip but the operation is not cancelled.
     */
    private void rejectRecord(BeforeDoOperationEventArgs args, boolean flag) {
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("仅暂存或待重新提交或待重新上报的单据允许查看打回记录。", "FillTaskListPlugin_4",
                "sihc-soehrr-formplugin"));
            args.setCancel(true);
        } else {
            // Reads the id from the data entity with its full data loaded, then queries the
            // records for that single id.
            final DynamicObject dataEntity = this.getModel().getDataEntity(true);
            final Long fillTaskId = dataEntity.getLong("id");
            DynamicObject[] records = RepulseRecordQueryService.getByTaskId(Collections.singletonList(fillTaskId));
            if (records.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无打回记录。", "FillTaskPlugin_0", "sihc-soehrr-formplugin"));
                return;
            }
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_repulserecordbox");
            formShowParameter.setCustomParam("records", SerializationUtils.serializeToBase64(records));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Data check is cancelled for non-editable bills. Otherwise the check-rule command is sent
     * through the spread parameters.
     */
    private void dataCheck(BeforeDoOperationEventArgs args, boolean flag) {
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("仅暂存或待重新提交或待重新上报的数据才允许上报。", "FillTaskListPlugin_4",
                "sihc-soehrr-formplugin"));
            args.setCancel(true);
        } else {
            GetSpreadJsonCommand checkCommand =
                new GetSpreadJsonCommand(CallBackEnum.FILL_CHECKRULE_BUTTON.getM());
            checkCommand.invokeMethod(this.getSpreadParam());
        }
    }

    /**
     * Opens a modal list of the hatch solution's summary reports that carry import data, after
     * checking that at least one exists. Editability is judged by the queried bill status passed
     * in. The list filter repeats the non-empty test in query form, excluding null and a
     * single-space value.
     */
    private void importData(String billStatus, BeforeDoOperationEventArgs args) {
        if("A".equals(billStatus) || "G".equals(billStatus) || "F".equals(billStatus)) {
            Long hatchSolution = (Long)this.getModel().getValue("hatchsolution");
            DynamicObject[] summaryReportByCollectTask =
                SUMMARY_REPORT_QUERY_HELPER.querySummaryReportByCollectTask(hatchSolution);
            if (ArrayUtils.isEmpty(summaryReportByCollectTask)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("暂无汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin"));
            } else {
                // 过滤掉引用报文字段为空的数据
                List<DynamicObject> importReportDataList = Arrays.stream(summaryReportByCollectTask)
                    .filter(task -> StringUtils.isNotEmpty(task.getString("importreportdata"))).collect(Collectors.toList());
                // Reports exist but none carries import data, so a separate tip is shown instead
                // of an empty list.
                if (importReportDataList.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("暂无可引用的汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin"));
                } else {
                    ListShowParameter listShowParameter =
                        ShowFormHelper.createShowListForm("soehrr_sumreports", false);
                    listShowParameter
                        .setCaption(ResManager.loadKDString("引用数据", "FillTaskListPlugin_16", "sihc-soehrr-formplugin"));
                    listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    listShowParameter.getListFilterParameter()
                        .setFilter(new QFilter("collecttask", "=", hatchSolution)
                            .and("importreportdata", "is not null", null).and("importreportdata", "!=", " "));
                    // The close callback id soehrr_sumreports routes the user's pick to
                    // closedCallBack.
                    listShowParameter.setCloseCallBack(new CloseCallBack(this, "soehrr_sumreports"));
                    // 传递solutionid
                    listShowParameter.setCustomParam("collectTaskId", this.getModel().getValue("solution"));
                    listShowParameter.setCustomParam("type", "f7");
                    this.getView().showForm(listShowParameter);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仅暂存或待重新提交或待重新上报的单据允许引用数据。", "FillTaskListPlugin_20",
                "sihc-soehrr-formplugin"));
            args.setCancel(true);
        }
    }

    // 从填报任务中打开
    private void setVisableFromFillTask(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        if ("A".equals(taskStatus) && submitOrApprovalStatus || "B".equals(taskStatus) && "C".equals(billStatus)
            || "C".equals(taskStatus) && submitOrApprovalStatus || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart", "export"});
        }
        if ("A".equals(taskStatus) && ("A".equals(billStatus) || "G".equals(billStatus))
            || "C".equals(taskStatus) && ("F".equals(billStatus) || "G".equals(billStatus))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save", "report", "datacheck", "rejectrecord", "export"});
            this.getView().setVisible(("A".equals(taskStatus) || "C".equals(taskStatus)) && "G".equals(billStatus),
                new String[] {"viewflowchart"});
            // This method is called only when hatchsolution is null or zero, so the import check
            // below leaves importdata hidden on this path.
            Long hatchsolution = (Long)this.getModel().getValue("hatchsolution");
            // Import is shown only when hatchsolution is non-null and non-zero.
            this.getView().setVisible(hatchsolution != null && hatchsolution != 0L, new String[] {"importdata"});
        }
    }

    // 来源于消息中心
    private void setVisableFromMsg() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart"});
    }

    // 来源于填报跟踪
    private void setVisableFromCollView(String taskStatus) {
        if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save", "repulsebox", "export"});
        } else if ("C".equals(taskStatus) || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"export"});
        }
    }

    // 来源于数据填报 且有归集任务
    private void setVisableHasColltaskView(String billStatus, String taskStatus) {
        if ("A".equals(taskStatus)) {
            if ("A".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                    new String[] {"bar_save", "report", "datacheck", "importdata", "rejectrecord", "export"});
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                    new String[] {"bar_save", "report", "datacheck", "importdata", "rejectrecord", "viewflowchart", "export"});
            } else if ("B".equals(billStatus) || "D".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart", "export"});
            }
        } else if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart", "export"});
        } else if ("C".equals(taskStatus)) {
            if ("F".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                    new String[] {"bar_save", "report", "datacheck", "importdata", "rejectrecord", "export"});
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                    new String[] {"bar_save", "report", "datacheck", "importdata", "rejectrecord", "export", "viewflowchart"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"export"});
            }
        } else if ("D".equals(taskStatus) && !Objects.isNull(this.getModel().getValue("reporttime"))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart", "export"});
        } else if ("F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"viewflowchart", "export"});
        }
    }

    /**
     * Reads sheetcombo from the fully loaded data entity. The value is the active sheet's template
     * number, the same key used by the ordered sheet list and the template lookups, and may be
     * empty.
     */
    private String getActiveSheetName() {
        DynamicObject dy = this.getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ", dy.getString("sheetcombo"));
        return dy.getString("sheetcombo");
    }

    /**
     * Turns the active sheet's template number into its template name for display. It falls back
     * to the number when no name is found and returns an empty string when no sheet is selected.
     */
    private String getActiveSheetNameDesc() {
        String sheetName = getActiveSheetName();
        LOG.info("log2 current sheet name {} ", sheetName);
        if (HRStringUtils.isEmpty(sheetName)) {
            return "";
        } else {
            Map<String, String> nameByNumber = RPTTPLQUERYSERVICE.queryNameByNumber(Collections.singletonList(sheetName));
            if (nameByNumber.isEmpty()) {
                LOG.info("log3 current sheet name {} ", sheetName);
                return sheetName;
            } else {
                LOG.info("log4 current sheet name {} ", nameByNumber.getOrDefault(sheetName, sheetName));
                return nameByNumber.getOrDefault(sheetName, sheetName);
            }
        }
    }

    // 初始化工作表和操作按钮状态
    private void setSheetAndButtonShow() {
        String activeSheetName = getActiveSheetName();
        LOG.info("log5 current sheet name {} ", activeSheetName);
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        int index = 0;
        // When a name appears twice, the last match wins. An unknown name leaves index 0, so the
        // previous button is disabled.
        for (int i = 0; i < orderSheetNames.size(); i++) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }
        SheetManager sheetManager = super.getSheetData();
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }
        showOrHiddenLabel(activeSheetName, index);
        // 设置当前活动表
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());

        // With one sheet or none, both step buttons and the sheet combo are disabled.
        if (orderSheetNames.size() <= 1) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"filltaskpreviousstep"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"filltasknextstep"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"sheetcombo"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"sheetcombo"});
            if (index == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"filltasknextstep"});
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(Boolean.TRUE, new String[] {"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"filltasknextstep"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"filltasknextstep"});
            }
        }

    }

    // 显示/隐藏 标签
    private void showOrHiddenLabel(String activeSheetName, int index) {
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"containflex" + areaSettingEnum.getValue()});
        }
        LOG.info("log7 current sheet name {} ", activeSheetName);
        DynamicObject rptTplByFillTask =
            reportQueryService.getRptTplByFillTask((Long)this.getModel().getDataEntity().getPkValue(), activeSheetName);
        LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
        // Without a linked template for the sheet, both period labels are hidden and no lock or
        // container logic runs.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"labelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"labelapyear"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[] {"labelap"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"labelapyear"});
        boolean isCycrpt = false;
        // 根据报表分类判断是否周期报表
        DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask((Long)this.getModel().getDataEntity().getPkValue());
        // Only the first report of the task decides whether the period is cyclic. Having no report
        // counts as not cyclic.
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }
        String year = rptTplByFillTask.getString("year");
        if (isCycrpt) {
            String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
            Label labelapYear = (Label)this.getView().getControl("labelapyear");
            Label labelap = (Label)this.getView().getControl("labelap");
            // The year label is the template year inserted into a localized pattern. The period
            // label is the name of the period the template belongs to.
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin"), year));
            labelap.setText(beLongPeriodName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"labelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"labelapyear"});
        }
        String taskStatus = (String)this.getModel().getValue("taskstatus");
        if ("D".equals(taskStatus)) {
            // 当前表格禁止编辑.
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", Collections.singletonList(index));
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
            return;
        }
        List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(this.getSpreadParam());
        LOG.info("log10  reportCacheDtos.size {}", reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size());
        // 如果计算区存在 并且 汇总区存在，则不显示计算区
        if (!reportCacheDtos.isEmpty()) {
            CacheObjInvoker invokerByName = this.getSheetData().getInvokerByName(getActiveSheetName());
            List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
            for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingDto areaSettingDto = (AreaSettingDto)reportCacheDto;
                    AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                    if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
                        continue;
                    }
                    this.getView().setVisible(Boolean.TRUE, new String[] {"containflex" + areaSetting.getValue()});
                }
            }
        }
    }

    // 初始化所有的sheet页 锁定/解锁区域
    private void initAllSheetLockOrUnLockCellMethod() {
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
            .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        List<Pair<Integer, Integer>> copyParams = indexNums.stream().map(index -> Pair.of(index, 1)).collect(Collectors.toList());
        new CopyTypeCommand(copyParams).invokeMethod(this.getSpreadParam());
        // 所有表格禁止编辑.
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
        String billStatus = getModel().getDataEntity().getString("billstatus");
        boolean isEdit = HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus)
            || HRStringUtils.equals("G", billStatus);
        // Non-editable bills stop here with every sheet fully locked.
        if (!isEdit) {
            return;
        }
        lockOrUnLockSheets(orderSheetNames);
    }

    /**
     * For each template linked to this task, finds its sheet index by template number. It then
     * sends unlock ranges for editable areas, followed by lock ranges for total summary,
     * calculation and lock areas. Templates with no area data send nothing, and a number missing
     * from the list is sent with index 0.
     */
    private void lockOrUnLockSheets(List<String> orderSheetNames) {
        // 填报任务锁定sheet 根据关联的表单
        DynamicObject[] rptTplByFillTasks =
            reportQueryService.getRptTplByFillTasks((Long)this.getModel().getDataEntity().getPkValue());
        for (DynamicObject rptTplByFillTask : rptTplByFillTasks) {
            // Entries without a template object are skipped.
            if (HRObjectUtils.isEmpty(rptTplByFillTask) || HRObjectUtils.isEmpty(rptTplByFillTask.getDynamicObject("rpttpl"))) {
                continue;
            }
            Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
            Map<String, Object> unLockRangeMap = Maps.newHashMapWithExpectedSize(2);
            List<Map<String, Object>> lockRangeList = Lists.newArrayListWithExpectedSize(10);
            List<Map<String, Object>> unLockRangeList = Lists.newArrayListWithExpectedSize(10);
            String sheetName = rptTplByFillTask.getDynamicObject("rpttpl").getString("number");
            int index = 0;
            for (int i = 0; i < orderSheetNames.size(); i++) {
                if (sheetName.equals(orderSheetNames.get(i))) {
                    index = i;
                }
            }
            // 实际传递了报表模板编号
            List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(this.getSpreadParam(), sheetName);
            if (!cacheDtos.isEmpty()) {
                lockRangeMap.put("si", index);
                unLockRangeMap.put("si", index);
                if (!cacheDtos.isEmpty()) {
                    for (ReportCacheDto reportCacheDto : cacheDtos) {
                        if (reportCacheDto instanceof AreaSettingDto) {
                            AreaSettingEnum areaSetting = ((AreaSettingDto)reportCacheDto).getAreaSetting();
                            SpreadSelector spreadSelector = ((AreaSettingDto)reportCacheDto).convert2Selector();
                            Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(spreadSelector);
                            if (AreaSettingEnum.TOTAL_SUMMARY.equals(areaSetting) || AreaSettingEnum.CAL.equals(areaSetting)
                                || AreaSettingEnum.LOCK.equals(areaSetting)) {
                                // 汇总区 计算区 锁定区禁止编辑
                                lockRangeList.add(rangeMap);
                            } else {
                                // 其他区允许编辑
                                unLockRangeList.add(rangeMap);
                            }
                        }
                    }
                    lockRangeMap.put("selections", lockRangeList);
                    unLockRangeMap.put("selections", unLockRangeList);
                }
                // Unlock is sent before lock for the same sheet index.
                SpreadClientInvoker.invokeUnLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), unLockRangeMap);
                SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
            }
        }
    }

    /**
     * The listener is built from this page's spread parameters and runs before each multi-value
     * cell update.
     */
    private void initSpreadListener() {
        FillTaskUpdCellListener fillTaskUpdCellListener = new FillTaskUpdCellListener(this.getSpreadParam());
        registerBeforeEvent(ActionNameEnum.UPDATE_MULVALUE, fillTaskUpdCellListener);
    }

    /**
     * Disables the attachment panel and locks every sheet index in the ordered list at sheet
     * level.
     */
    private void lockAllSheet() {
        this.getView().setEnable(Boolean.FALSE, new String[] {"attachmentpanelap"});
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getView());
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed()
            .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        // 所有表格禁止编辑.
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
    }

    /**
     * Looks up the fill or total area of the active sheet through its cache invoker; returns null
     * when the sheet has neither.
     */
    private AreaSettingDto getAreaSettingDto() {
        SheetManager sheetManager = super.getSheetData();
        String activeSheetName = getActiveSheetName();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        AreaSettingDto fillOrTotalArea = repCacheService.getFillOrTotalArea(invokerByName);
        return fillOrTotalArea;
    }
}
