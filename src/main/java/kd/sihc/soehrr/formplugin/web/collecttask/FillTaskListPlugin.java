/*
 * Drives the fill-task list. It hides tasks whose task status is E, then caches each page's tasks
 * and their linked collect tasks (hatch solutions) before rows are packaged. It uses those caches
 * to show or hide the fill, issue and view-issue buttons per row. Clicking a task name or running
 * an operation opens the approval form, a new collect-task form or a collect-task detail page.
 * Submit is validated first, and a page-cache flag lets a confirmed submit run again without
 * asking twice.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

public class FillTaskListPlugin extends AbstractListPlugin {

    /**
     * Shared service instances are looked up once per class load through the service factory.
     */
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE
            = (FillTaskQueryService) ServiceFactory.getService(FillTaskQueryService.class);

    private static final ReportVerApplicationService REPORT_VER_APPLICATION_SERVICE
            = (ReportVerApplicationService) ServiceFactory.getService(ReportVerApplicationService.class);

    /**
     * Maps a task id to its full task record, filled in beforePackageData and read in packageData
     * for the same page; entries from earlier pages stay, and reloaded ids are overwritten.
     */
    private Map<Long, DynamicObject> taskMap = new HashMap<>(1000);

    /**
     * Maps a task id to its collect task, or to null when the task's hatch solution matched no
     * collect task.
     */
    private Map<Long, DynamicObject> taskHatchSolutionMap = new HashMap<>(1000);

    @Override
    public void setFilter(SetFilterEvent event) {
        BillList billList = (BillList) event.getSource();
        String billFormId = billList.getBillFormId();
        // The custom filter applies only when the list shows the fill-task bill form.
        if ("soehrr_filltask".equals(billFormId)) {
            // 过滤掉任务状态为 E 的填报任务
            event.setCustomQFilters(Collections.singletonList(new QFilter("taskstatus",
                    "!=", "E")));
        }
        super.setFilter(event);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Loads the full task records for exactly the primary keys of the rows on the current
        // page.
        DynamicObject[] taskList
                = FILL_TASK_QUERY_SERVICE.queryFillTasks(event.getPageData().stream()
                                                               .map(DataEntityBase::getPkValue).toArray());
        List<Object> hatchSolutionIds
                = Arrays.stream(taskList).map(task -> task.get("hatchsolution")).collect(Collectors.toList());
        // Fetches the collect tasks for all hatch-solution ids on the page in one query.
        DynamicObject[] collectTasks = CollectTaskQueryService.getByTaskId(hatchSolutionIds);
        // Collectors.toMap throws IllegalStateException on duplicate keys, so this relies on
        // unique collect-task ids.
        Map<Long, DynamicObject> collectTaskMap = Arrays.stream(collectTasks)
                                                            .collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        Map<Long, Long> hatchSolutionIdMap = Arrays.stream(taskList)
                                                         .collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("hatchsolution")));
        for (DynamicObject task : taskList) {
            Long taskId = task.getLong("id");
            taskMap.put(taskId, task);
            // Performs a two-step lookup from task id to hatch-solution id to collect task. For
            // example, task 5 with hatchsolution 9 stores collect task 9, or null if id 9 was not
            // returned.
            taskHatchSolutionMap.put(taskId, collectTaskMap.get(hatchSolutionIdMap.get(taskId)));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object pkValue = event.getRowData().getPkValue();
        // The row key is looked up as an Object, so it must be a Long equal to the ids cached in
        // beforePackageData.
        DynamicObject task = taskMap.get(pkValue);
        DynamicObject hatchSolution = taskHatchSolutionMap.get(pkValue);
        // The flag is true when the task has no collect task or the collect task's status is "A".
        boolean flag;
        if (null == hatchSolution) {
            flag = true;
        } else {
            flag = hatchSolution.getString("status")
                           .equals("A");
        }
        String taskStatus = task.getString("taskstatus");
        String billStatus = task.getString("billstatus");
        String disUnit = task.getString("disunit.name");
        String exeUnit = task.getString("exeunit.name");
        // Only the operation column has its buttons adjusted; other columns pass through
        // unchanged.
        if (event.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // Fill is shown for task status A with bill status A or G, or for task status C with
            // bill status G or F. For example, C with A hides it.
            operationColItems.stream().filter(operationColItem -> "fill".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(("A".equals(taskStatus)
                                    && ("A".equals(billStatus)
                                    || "G".equals(billStatus)))
                            || ("C".equals(taskStatus)
                            && ("G".equals(billStatus)
                            || "F".equals(billStatus)))));
            // Issue task needs task status A, bill status A, different dispatch and execution unit
            // names, and the flag. Because of the flag, it is never shown together with
            // view-issue.
            operationColItems.stream().filter(operationColItem -> "issuetask".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(("A".equals(taskStatus)
                            && ("A".equals(billStatus)
                            && !HRStringUtils.equals(disUnit, exeUnit) && flag))));
            // View-issue appears only when a collect task exists and its status is not "A".
            operationColItems.stream().filter(operationColItem -> "viewissuetask".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(hatchSolution != null
                            && !flag));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("name", fieldName)) {
            // Cancelling stops the default link handling so the approval form below opens instead.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focus row's primary key is unboxed to long, so a row must have focus when the
            // link is clicked.
            long taskId = (long) listView.getFocusRowPkId();
            DynamicObject dynamicObject = getDynamicObject(taskId);
            String billStatus = dynamicObject.getString("billstatus");
            BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
            // Bill statuses G, A and F open the form for editing; every other bill status opens it
            // in audit state.
            if("G".equals(billStatus) || "A".equals(billStatus)
                    || "F".equals(billStatus)) {
                billShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            }
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // All three branches run only when the operation produced a result, and they act on the
        // focused row.
        if (operationResult != null) {
            Long fillTaskId = (Long) this.getFocusRowPkId();
            if ("fill".equals(operateKey)) {
                // Queries existing "modify" locks held on this fill task.
                DynamicObject[] mutexDys = LockApplicationService
                                                   .checkHasMutex("soehrr_filltask", Collections
                                                                                                     .singletonList(fillTaskId), "modify");
                ConfirmCallBackListener backListener
                        = new ConfirmCallBackListener("fillmutexbox", this);
                // When lock records exist, the user sees who holds the lock, and the
                // "fillmutexbox" callback can open the task read-only.
                mutexMessage(mutexDys,backListener);
                // Suppresses the framework's operation message so only the lock prompt or the
                // opened page is shown.
                args.getOperationResult().setShowMessage(false);
                if (mutexDys.length == 0) {
                    showDataReportTaskPage(fillTaskId);
                }
            }
            // Issuing opens the new collect-task page only if the operation succeeded; view-issue
            // opens regardless of the result.
            if ("issuetask".equals(operateKey)
                    && operationResult.isSuccess()) {
                showNewCreateDataCollectTaskPage(fillTaskId);
            }
            if ("viewissuetask".equals(operateKey)) {
                showDataCollectTaskDetailPage(fillTaskId);
            }
        }
    }

    /**
     * Re-reads the task so the check uses its stored task status. A and C open for editing, B and
     * D show a tip, and any other status does nothing.
     */
    private void showDataReportTaskPage(Long taskId) {
        DynamicObject dynamicObject = getDynamicObject(taskId);
        String taskStatus = dynamicObject.getString("taskstatus");
        BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
        if ("A".equals(taskStatus)
                || "C".equals(taskStatus)) {
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        } else if ("B".equals(taskStatus)
                || "D".equals(taskStatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅待上报或已打回的任务允许填报。",
                                                   "FillTaskListPlugin_5",
                                                   "sihc-soehrr-formplugin"));
        }
    }

    /**
     * Loads one record by id from the bill form bound to this list, using the list's show
     * parameter.
     */
    private DynamicObject getDynamicObject(Long taskId) {
        String billFormId = ((ListShowParameter) (this.getView().getFormShowParameter())).getBillFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        return hrBaseServiceHelper.loadSingle(taskId);
    }

    /**
     * Builds the parameters for opening the approval form in a new main tab; callers set the edit,
     * view or audit state afterwards.
     */
    private BillShowParameter openFillTaskParameter(DynamicObject dynamicObject) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(dynamicObject.getPkValue());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setFormId("soehrr_filltaskapproval");
        // The page id combines the fill-task key, the task id and the session id, so the same task
        // in the same session reuses one page id.
        billShowParameter.setPageId("soehrr_filltask" + dynamicObject.getPkValue()
                                            + RequestContext.get().getGlobalSessionId());
        billShowParameter.setCaption(ResManager.loadKDString("填报任务-",
                                                 "FillTaskListPlugin_0",
                                                 "sihc-soehrr-formplugin")
                                             + dynamicObject.getString("name"));
        // The task id is also passed as the "id" custom parameter for the opened form.
        billShowParameter.setCustomParam("id", dynamicObject.getPkValue());
        return billShowParameter;
    }

    private void showNewCreateDataCollectTaskPage(Long taskId) {
        DynamicObject dynamicObject = getDynamicObject(taskId);
        Long hatchSolutionId = dynamicObject.getLong("hatchsolution");
        String taskStatus = dynamicObject.getString("taskstatus");
        String billStatus = dynamicObject.getString("billstatus");
        // Both statuses are checked on the freshly loaded record; anything other than task A with
        // bill A stops with a tip and opens nothing.
        if (!"A".equals(taskStatus)
                || !"A".equals(billStatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅填报任务状态为待上报且单据状态为暂存的任务允许下发任务。",
                                                   "FillTaskListPlugin_6", "sihc-soehrr-formplugin"));
            return;
        }
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_colltaskfillissue");
        formShowParameter.setPageId("soehrr_colltaskfillissue" + taskId
                                            + RequestContext.get().getGlobalSessionId());
        // A hatch solution id of 0 means no collect task exists yet, so the form opens without a
        // primary key.
        if (hatchSolutionId != 0L) {
            formShowParameter.setPkId(hatchSolutionId);
        }
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The "filltask" parameter tells the opened form which fill task it is being issued from.
        formShowParameter.setCustomParam("filltask", taskId);
        formShowParameter.setCaption(ResManager.loadKDString("新增数据采集任务",
                                                 "FillTaskListPlugin_10",
                                                 "sihc-soehrr-formplugin"));
        // 取当前用户的第一个 HR 业务单元作为组织
        DynamicObject currentUserFirstHrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
        // If the current user has no HR business unit, no orgid is passed.
        if (null != currentUserFirstHrBu) {
            formShowParameter.setCustomParam("orgid", currentUserFirstHrBu.get("id"));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the detail of the task's collect task; both the page id and the "id" parameter use the
     * hatch-solution id, not the fill-task id.
     */
    private void showDataCollectTaskDetailPage(Long taskId) {
        DynamicObject dynamicObject = getDynamicObject(taskId);
        long hatchSolution = dynamicObject.getLong("hatchsolution");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId("soehrr_clcttaskdet" + hatchSolution
                                            + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-",
                                                 "CollectTaskListPlugin_0",
                                                 "sihc-soehrr-formplugin")
                                             + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id", hatchSolution);
        this.getView().showForm(formShowParameter);
    }

    public void mutexMessage(DynamicObject[] mutexDys,ConfirmCallBackListener backListener) {
        // Does nothing for a null or empty array, so callers can pass the lock query result
        // directly.
        if (mutexDys == null || mutexDys.length == 0) { return;}
        Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
        // Relabels only the Yes button, which the confirm callback treats as "open read-only".
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("查看单据",
                                        "FillTaskListPlugin_7", "sihc-soehrr-formplugin"));
        // Names only the first lock holder, even when several lock records are returned.
        this.getView().showConfirm(ResManager.loadKDString(mutexDys[0].getString("user.name") + " 正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                                           "FillTaskListPlugin_8", "sihc-soehrr-formplugin"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener, btnNameMaps);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // 提交校验
        if (HRStringUtils.equals(operateKey, "submit")) {
            // Submitting allows at most one selected row; selecting more cancels with a tip.
            int size = this.getSelectedRows().size();
            if (size > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据进行上报。",
                                                       "FillTaskListPlugin_3", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            } else {
                Long fillTaskId = Long.valueOf(this.getSelectedRows().get(0)
                                                       .getPrimaryKeyValue().toString());
                DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
                String billStatus = fillTask.getString("billstatus");
                // Bill statuses B, D and C are rejected; any other bill status goes on to
                // validation.
                if (!(HRStringUtils.equals(billStatus, "B")
                        || HRStringUtils.equals(billStatus, "D")
                        || HRStringUtils.equals(billStatus, "C"))) {
                    // Submission is cancelled whenever validation shows a prompt or a result
                    // dialog.
                    boolean showConfirm = showConfirm(fillTask);
                    if (showConfirm) {
                        args.setCancel(true);
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("仅单据状态为暂存或待重新提交或待重新上报的数据才允许上报。",
                                                           "FillTaskListPlugin_4",
                                                           "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 二次确认
     * @param fillTask 填报任务
     * @return 是否需要中止本次提交
     */
    private boolean showConfirm(DynamicObject fillTask) {
        // A cached "1" means the user already confirmed. It is reset to "0" so the flag covers one
        // submit only, and this call returns false so submission proceeds.
        String result = this.getPageCache().get("submit_page_cache_id");
        if (result != null && "1".equals(result)) {
            this.getPageCache().put("submit_page_cache_id", "0");
            return false;
        }
        // Runs the report checks on the task and returns an integer verdict.
        ReportVerResult reportVerResult
                = ReportVerApplicationService.checkTask(fillTask);
        int valid = reportVerResult.isValid();
        // A verdict of 1 asks for confirmation and cancels this attempt. A verdict of 0 shows the
        // detailed results in a modal. Any other value lets the submit go through.
        if (valid == 1) {
            ConfirmCallBackListener confirmCallBackListener
                    = new ConfirmCallBackListener("submit_confirm_callback", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("表中存在校验未通过的数据，请确认是否上报？",
                                                   "FillTaskListPlugin_1",
                                                   "sihc-soehrr-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            return true;
        } else if (valid == 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_validatorresults");
            // The result object is passed to the modal as a Base64-serialized custom parameter.
            formShowParameter.setCustomParam("checkresult",
                    SerializationUtils.serializeToBase64(reportVerResult));
            this.getView().showForm(formShowParameter);
            return true;
        }
        return false;
    }

    /**
     * Handles the message boxes by callback id; only the Yes result triggers an action.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        Long fillTaskId = (Long) this.getFocusRowPkId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Sets the cache flag before re-invoking submit, so the repeated beforeDoOperation skips
        // the confirmation. For example, first submit → prompt → Yes → flag "1" → submit runs →
        // flag "0".
        if (MessageBoxResult.Yes.equals(result) &&
                "submit_confirm_callback".equals(messageBoxClosedEvent.getCallBackId())) {
            this.getPageCache().put("submit_page_cache_id", "1");
            this.getView().invokeOperation("submit");
        }
        if (MessageBoxResult.Yes.equals(result) &&
                "fillmutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            // When the task is locked by someone else, Yes opens it in view status instead of
            // editing it.
            DynamicObject dynamicObject = getDynamicObject(fillTaskId);
            BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
        if (MessageBoxResult.Yes.equals(result) &&
                "issuemutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            DynamicObject dynamicObject = getDynamicObject(fillTaskId);
            long hatchsolution = dynamicObject.getLong("hatchsolution");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(hatchsolution);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("soehrr_collecttask");
            billShowParameter.setPageId("soehrr_collecttask" + hatchsolution
                                                + RequestContext.get().getGlobalSessionId());
            billShowParameter.setCustomParam("id", dynamicObject.getPkValue());
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
