/*
 * Drives the list of fill tasks for one collection task. It limits rows to the collectTaskId
 * passed by the opener, drops one column, and decides per row which operation links and toolbar
 * items show, based on each task's status. beforePackageData loads the page's tasks into
 * fillTaskMap before packageData reads them row by row, so the two must run in that order. Each
 * operation is first permission-checked against the collection task. Afterwards, sumreport,
 * urgent, traceview and repulsebox open follow-up forms, and closing a trace or send-back form
 * refreshes the list.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

public class TaskTraceListPlugin extends HRDynamicListBasePlugin {

    private static final Log LOG = LogFactory.getLog(TaskTraceListPlugin.class);

    /**
     * Used both to batch-load a page of fill tasks and to re-read single tasks when an operation
     * runs.
     */
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);

    /**
     * Cache of fill tasks keyed by id, filled in beforePackageData and read in packageData;
     * nothing here clears it, so tasks from earlier pages stay, and a later load of the same id
     * replaces the older entry.
     */
    private Map<Long, DynamicObject> fillTaskMap = new HashMap<>(1000);

    /**
     * setFilter 事件
     *
     * @param event 事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        // Filtering applies only when the opener passed collectTaskId; without it the list keeps
        // its default filters.
        Object collectTaskId = getView().getFormShowParameter().getCustomParam("collectTaskId");
        if (collectTaskId != null) {
            // Column "solution" is matched against the collection task id, so only that task's
            // fill tasks are listed.
            event.getQFilters().add(new QFilter("solution", "=", collectTaskId));
            LOG.info("TaskTraceListPlugin.setFilter setMainOrgQFilter={},setDataPermQFilters={},setSpecialDataPermQFilter={}",
                    event.getMainOrgQFilter(), event.getDataPermQFilters(), event.getBasedataCoreQFilters());
            // The org and data-permission filters are logged and then removed, so rows are limited
            // only by the collection task; access is checked per operation in beforeDoOperation
            // instead.
            event.setMainOrgQFilter(null);
            event.setDataPermQFilters(Collections.emptyList());
            event.setSpecialDataPermQFilter(null);
        }
    }

    /**
     * beforeCreateListColumns 事件
     *
     * @param args 参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Only the first column with key exeunit.sortcode is removed; the break ends the loop
        // right after remove, before the shifted indexes could be read.
        for (int i = 0; i < listColumns.size(); i++) {
            if ("exeunit.sortcode".equals(listColumns.get(i).getListFieldKey())) {
                listColumns.remove(i);
                break;
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Primary keys of every row on the current page are gathered into one array, so the tasks
        // are fetched with a single query rather than one per row.
        DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE.queryFillTasks(event.getPageData().stream().map(DataEntityBase::getPkValue).toArray());
        for (DynamicObject task : taskList) {
            Long taskId = task.getLong("id");
            fillTaskMap.put(taskId, task);
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object pkValue = event.getRowData().getPkValue();

        // Lookup uses the row's primary key as-is, so the row must have been loaded by
        // beforePackageData for this page.
        DynamicObject task = fillTaskMap.get(pkValue);
        String taskStatus = task.getString("taskstatus");

        // Status E hides toolbar items baritemap1 and baritemap2 for the whole view, not just this
        // row, and nothing in this class shows them again.
        if ("E".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, "baritemap1", "baritemap2");
        }

        Date reportTime = task.getDate("reporttime");
        // Only the operation column has a list of OperationColItem as its formatted value; other
        // columns pass through unchanged.
        if (event.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // traceview shows for status B, C or F, and for D only when reporttime is set; e.g. D
            // with a null reporttime hides it, while D with a date shows it.
            operationColItems.stream().filter(operationColItem -> "traceview".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible("B".equals(taskStatus) ||
                            "C".equals(taskStatus) ||
                            ("D".equals(taskStatus)
                                    && reportTime != null) ||
                            "F".equals(taskStatus)));
            // repulsebox shows only for B and urgent only for A or C; e.g. status A shows just
            // urgent, while C shows traceview and urgent.
            operationColItems.stream().filter(operationColItem -> "repulsebox".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible("B".equals(taskStatus)));
            operationColItems.stream().filter(operationColItem -> "urgent".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible("A".equals(taskStatus) ||
                            "C".equals(taskStatus)));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Forms opened in VIEW status hide the same two toolbar items that status E hides.
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            getView().setVisible(false, "baritemap1", "baritemap2");
        }
    }

    /**
     * 操作前
     *
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        AbstractOperate operate = (AbstractOperate) evt.getSource();
        OperateOption operateOption = operate.getOption();
        // Every operation from this list skips the platform's data-permission check, matching the
        // filters removed in setFilter; the collection-task check below takes its place.
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));

        // The cast expects collectTaskId to be a Long; checkPerm decides on that id and the view,
        // and a false result cancels the operation with a notification naming it.
        final Long collectTaskId = (Long) getView().getFormShowParameter().getCustomParam("collectTaskId");
        if (!CollectTaskService.ins().checkPerm(collectTaskId, getView())) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "TaskTraceListPlugin_5", "sihc-soehrr-formplugin", new Object[0]),
                    operate.getOperateName()));
            evt.setCancel(true);
        }
    }

    /**
     * 操作后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Without a result nothing below can be judged, so no follow-up form opens.
        if (operationResult == null) {
            return;
        }

        if ("sumreport".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                // On success the summary report opens in a new main tab, given the successful fill
                // task ids, the collection task id and the parent view's page id.
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId("soehrr_sumreports");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("预览汇总报表", "TaskTraceListPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
                showParameter.setCustomParam("parentViewId", this.getView().getParentView().getPageId());
                showParameter.setCustomParam("fillTaskIds", args.getOperationResult().getSuccessPkIds());
                Long collectTaskId = (Long) getView().getFormShowParameter().getCustomParam("collectTaskId");
                showParameter.setCustomParam("collectTaskId", collectTaskId);
                showParameter.setHasRight(true);
                showParameter.setCustomParam("fillTaskTraceList", true);
                getView().showForm(showParameter);
            } else {
                // Only the first error message is inspected; the markers collectTaskValid and
                // fillTaskValid pick which tip is shown.
                String message = args.getOperationResult().getAllErrorOrValidateInfo().get(0).getMessage();
                if (message.contains("collectTaskValid") || message.contains("fillTaskValid")) {
                    if (message.contains("collectTaskValid")) {
                        getView().showTipNotification(ResManager.loadKDString("仅进行中或待汇总的采集任务允许汇总。", "TaskTraceListPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                    } else if (message.contains("fillTaskValid")) {
                        getView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许汇总。", "TaskTraceListPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
                    }
                    // The raw errors are cleared and the result is marked successful, so the tip
                    // replaces the platform's error display; other failure messages are left as
                    // they are.
                    args.getOperationResult().setAllErrorInfo(Collections.emptyList());
                    operationResult.setValidateResult(new ValidateResultCollection());
                    operationResult.setSuccess(true);
                }
            }
        }
       if("urgent".equals(operateKey)){
           List<Object> successPkIds = operationResult.getSuccessPkIds();
           // A partial success counts as success: if at least one id succeeded, the errors are
           // dropped and the send-message form opens for the successful ids only.
           if (successPkIds != null && successPkIds.size() > 0) {
               operationResult.setSuccess(true);
               operationResult.setAllErrorInfo(Collections.emptyList());
               operationResult.setValidateResult(new ValidateResultCollection());
           }
           if (operationResult.isSuccess()) {
               FormShowParameter formShowParameter = new FormShowParameter();
               formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               formShowParameter.setFormId("soehrr_msgsendview_inh");

               // Success ids become a List of Long by parsing their JSON text form, e.g. ids 101
               // and 102 print as [101, 102] and come back as two Long values.
               List<Long> successPkIdsList = JSONArray.parseArray(operationResult.getSuccessPkIds().toString(), Long.class);
               formShowParameter.setCustomParam("id", successPkIdsList);
               formShowParameter.setCustomParam("parameteroptype", "urgent");
               formShowParameter.setHasRight(true);
               formShowParameter.setCustomParam("fillTaskTraceList", true);
               getView().showForm(formShowParameter);
           }
       }

        // Also reached after sumreport or urgent, but only traceview and repulsebox act here, both
        // on the focused row's id.
        if (operationResult.isSuccess()) {
            Long taskId = (Long) this.getFocusRowPkId();
            //点击“过程追溯”，打开“填报任务详情”：
            if ("traceview".equals(operateKey)) {
                // The task is re-read rather than taken from fillTaskMap, so the opened form gets
                // its current state.
                DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("soehrr_filltask");
                // Page id joins this list's page id and the task id, so the same task always gets
                // the same page id from this list.
                showParameter.setPageId(this.getView().getPageId() + taskId);
                showParameter.setPkId(fillTask.getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String taskStatus = fillTask.getString("taskstatus");
                String billStatus = fillTask.getString("billstatus");
                // taskstatus B opens in edit status; otherwise billstatus F or H opens in audit
                // bill status; any other combination keeps the defaults.
                if ("B".equals(taskStatus)) {
                    showParameter.setStatus(OperationStatus.EDIT);
                } else if ("F".equals(billStatus) || "H".equals(billStatus)) {
                    showParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
                showParameter.setCaption(ResManager.loadKDString("数据填报任务-", "FillTaskListPlugin_9", "sihc-soehrr-formplugin", new Object[0]) + fillTask.getString("name"));
                showParameter.setCustomParam("from", "trace");
                // The "filltaskview" callback makes closedCallBack refresh the list when this form
                // closes.
                showParameter.setCloseCallBack(new CloseCallBack(this, "filltaskview"));
                showParameter.setHasRight(true);
                showParameter.setCustomParam("fillTaskTraceList", true);
                getView().showForm(showParameter);
            }
            if ("repulsebox".equals(operateKey)) {
                DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
                // Status is checked again on the fresh record, because the row's link visibility
                // came from data loaded when the page was packaged.
                if (!"B".equals(fillTask.getString("taskstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("仅已上报的填报任务允许打回。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview");
                // Page id combines the task id with the global session id.
                formShowParameter.setPageId("soehrr_msgsendview" + taskId + RequestContext.get().getGlobalSessionId());

                formShowParameter.setCustomParam("id", taskId);
                formShowParameter.setCustomParam("parameteroptype", "repulse");
                formShowParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "repulsebox"));
                formShowParameter.setHasRight(true);
                formShowParameter.setCustomParam("fillTaskTraceList", true);
                getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * 任务跟踪窗口（填报任务）关闭后，刷新列表
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the two callbacks registered in afterDoOperation trigger a refresh, so the list
        // shows statuses changed in the closed form.
        if ("filltaskview".equals(closedCallBackEvent.getActionId())||"repulsebox".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
}
