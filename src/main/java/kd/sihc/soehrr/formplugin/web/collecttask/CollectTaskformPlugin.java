/*
 * Drives a collect-task detail page. It loads the task named by the "id" custom parameter, fills
 * the header fields, and swaps the embedded container "flex_def" between a task-info form, a
 * task-trace list and a summary-report list as the flexactive panels are clicked. beforeBindData
 * stores the task status in the page cache under "status", and afterBindData and showTaskTrack
 * read it back to pick the starting panel and the list's status. The "complete" and "stop"
 * operations are gated in beforeDoOperation by checkPerm and the task status, and each opens a
 * confirm dialog. confirmCallBack repeats both checks, runs "finish" or "stop" on
 * soehrr_collecttask through OperationServiceHelper and then refreshes the view.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 采集任务编辑插件
 */
public class CollectTaskformPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(CollectTaskformPlugin.class);

    /**
     * Shared helper for soehrr_collecttask records; the task is read by id during binding, in the
     * operation checks and in the confirm callbacks.
     */
    private static final HRBaseServiceHelper soehrrCollecttask = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * Helper for soehrr_filltask records; a fill task is found by its "solution" field matching
     * the collect-task id, and only the first match's taskstatus is read.
     */
    private static final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");
    /**
     * Fetched once when the class loads; checkPerm uses it to get the current user's
     * administrative-organization scope for the disunit field.
     */
    private static final CollectTaskApplicationService collectTaskApplicationService = (CollectTaskApplicationService) ServiceFactory.getService(CollectTaskApplicationService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only these three panels get click listeners, although clickActiveOrder restyles eight
        // flexactive controls.
        this.addClickListeners("flexactive0", "flexactive1", "flexactive2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The "id" custom parameter is cast straight to a primitive long, so the page must be
        // opened with it set to a Long value.
        long collecttaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject collectTask = soehrrCollecttask.queryOne(collecttaskId);
        String status = collectTask.getString("status");
        DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,taskstatus", new QFilter("solution", QCP.equals, collecttaskId).toArray());
        // When the fill task linked to this collect task has taskstatus E, the "baritemap" bar
        // item is hidden.
        if ("E".equals(fillTaskInfo.getString("taskstatus"))) {
            this.getView().setVisible(false, "baritemap");
        }
        Date endTime = collectTask.getDate("endtime");
        this.getModel().setValue("name", collectTask.getString("name"));
        this.getModel().setValue("endtime", endTime);
        this.getModel().setValue("taskstatus", status);
        // The status is cached only when it is non-empty; with no cached entry, afterBindData
        // opens panel 0 and showTaskTrack keeps the list's default status.
        if (!HRStringUtils.isEmpty(status)) {
            this.getPageCache().put("status", status);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any pending result notification is shown before the starting panel is opened.
        msgShowSuccess();
        String status = this.getPageCache().get("status");
        String fromSumReports =  (String) this.getView().getFormShowParameter().getCustomParam("fromSumReports");
        // Any non-empty fromSumReports parameter opens the summary-report panel and skips the
        // status check below.
        if(!StringUtils.isEmpty(fromSumReports)){
            this.clickActiveOrder(2);
            return;
        }
        // Status B or C opens panel 1 (task trace); any other status, including none cached, opens
        // panel 0 (task info).
        if (!"B".equals(status) && !"C".equals(status)) {
            this.clickActiveOrder(0);
        } else {
            this.clickActiveOrder(1);
        }
    }

    /**
     * Shows one notification driven by the successsIdf and parameteroptype custom parameters, and
     * only when both are non-empty. "success" inserts the display text of MsgSendNameEnum for
     * opType into the message, while "error" and "publishSuccess" show fixed texts. Any other
     * value shows nothing, but the parameters are still cleared.
     */
    private void msgShowSuccess() {
        String resultFlag = (String) this.getView().getFormShowParameter().getCustomParam("successsIdf");
        String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if (!HRStringUtils.isEmpty(resultFlag) && !HRStringUtils.isEmpty(opType)) {
            switch (resultFlag) {
                case "success":
                    this.getView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin", new Object[]{MsgSendNameEnum.valueByKey(opType).getVlaue()}));
                    break;
                case "error":
                    this.getView().showTipNotification(ResManager.loadKDString("仅待上报的填报任务，允许发送消息。", "MsgSendPlugin_8", "sihc-soehrr-formplugin", new Object[0]));
                    break;
                case "publishSuccess":
                    this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MsgSendPlugin_15", "sihc-soehrr-formplugin", new Object[0]));
                default:
                    break;
            }
            // Both parameters are nulled and the show parameter is re-cached, so a later binding
            // of this view finds them empty and does not show the notification again.
            this.getView().getFormShowParameter().setCustomParam("successsIdf", null);
            this.getView().getFormShowParameter().setCustomParam("parameteroptype", null);
            this.getView().cacheFormShowParameter();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("flexactive")) {
            // The panel index is the key's last character, so "flexactive2" gives 2; only
            // single-digit suffixes map correctly.
            int index = Integer.parseInt(key.substring(key.length() - 1));
            this.clickActiveOrder(index);
        }
    }

    /**
     * The no-data page is loaded into flex_def first, so an order matching no panel leaves that
     * placeholder showing. Controls flexactive0 to flexactive7 then get the plain style and the
     * chosen one gets the selected style, before the panel's form replaces the placeholder. For
     * example, order 1 resets all eight, highlights flexactive1 and opens the task-trace list.
     */
    private void clickActiveOrder(int order) {
        this.showNoDataPage();
        Map<String, Object> selectedStyle = new HashMap(3);
        Map<String, Object> style = new HashMap<>(3);
        // Both cstyles values are handed unchanged to updateControlMetadata.
        String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJhY2tncm91bmQ6IHZhcigtLXRoZW1lLWNvbG9yLWxldmVsMSk7XG4gICAgICBjb2xvcjogdmFyKC0tdGhlbWUtY29sb3IpO1xufVxuJCBbaWRePVwibGFiY2lyY2xlXCJde1xuICAgICAgYmFja2dyb3VuZDogJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG4gICAgICBoZWlnaHQ6MTRweCAhaW1wb3J0YW50O1xuICAgICAgd2lkdGg6MTRweCAhaW1wb3J0YW50O1xufSJ9";
        selectedStyle.put("cstyles", activeSelectStyle);
        String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICAgYmFja2dyb3VuZDogdmFyKC0tdGhlbWUtY29sb3ItbGV2ZWwxKTtcbiAgICAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbn0ifQ==";
        style.put("cstyles", activeStyle);
        for (int index = 0; index < 8; ++index) {
            this.getView().updateControlMetadata("flexactive" + index, style);
        }

        // Runs after the reset loop, so only the chosen panel keeps the selected style.
        this.getView().updateControlMetadata("flexactive" + order, selectedStyle);
        switch (order) {
            case 0:
                this.showTaskInfo();
                break;
            case 1:
                this.showTaskTrack();
                break;
            case 2:
                this.showReportSum();
            default:
                break;
        }

    }

    /**
     * Opens soehrr_collecttaskinfo in view status inside flex_def, using the collect-task id as
     * primary key. hasRight is set to true only when a hasRight custom parameter is present with
     * any non-null value; otherwise it stays at its default.
     */
    private void showTaskInfo() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soehrr_collecttaskinfo");
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(this.getView().getFormShowParameter().getCustomParam("id"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("flex_def");
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("hasRight"))) {
            baseShowParameter.setHasRight(true);
        }
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Opens the soehrr_tasktrace list inside flex_def with hasRight set to true, and passes the
     * collect-task id as the collectTaskId custom parameter for the list's own code. When the
     * cached status is D or E, the list opens in view status.
     */
    private void showTaskTrack() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("soehrr_tasktrace");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flex_def");
        listShowParameter.setCustomParam("collectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
        listShowParameter.setHasRight(true);
        String status = this.getPageCache().get("status");
        if (!HRStringUtils.isEmpty(status) && ("D".equals(status) || "E".equals(status))) {
            listShowParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Same container and collectTaskId parameter as the task-trace list, but it sets neither
     * hasRight nor a view status.
     */
    private void showReportSum(){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("soehrr_sumreports");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flex_def");
        listShowParameter.setCustomParam("collectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Placeholder form shown in flex_def while another panel is being loaded.
     */
    private void showNoDataPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flex_def");
        formShowParameter.setFormId("soebs_nodata");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Handles only "complete" and "stop"; other operation keys pass through unchanged. Each
     * re-queries id, status, org and disunit, then cancels the operation when checkPerm fails or
     * the status is not B or C. Otherwise it shows a confirm dialog without cancelling, and the
     * actual finish or stop call runs later in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("complete".equals(operate.getOperateKey())) {
            long collecttaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject collectTaskInfo = soehrrCollecttask.queryOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            // Org and disunit are part of the query because checkPerm reads both as referenced
            // objects.
            if (!checkPerm(collectTaskInfo)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin", new Object[0])));
                args.setCancel(true);
            } else if ("B".equals(collectTaskInfo.getString("status"))) {
                //采集中
                DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,taskstatus", new QFilter("solution", QCP.equals, collecttaskId));
                // A B-status task can only be completed when its linked fill task's taskstatus is
                // not E.
                if ("E".equals(fillTaskInfo.getString("taskstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("数据填报任务未生效,不允许完成任务。", "CollectTaskformPlugin_3", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                } else {
                    this.showCompleteConfirm();
                }

            } else if ("C".equals(collectTaskInfo.getString("status"))) {
                //待汇总
                this.showCompleteConfirm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅进行中或待汇总的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("stop".equals(operate.getOperateKey())) {
            long collecttaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject collectTaskInfo = soehrrCollecttask.queryOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            if (!checkPerm(collectTaskInfo)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin", new Object[0])));
                args.setCancel(true);
            } else if ("B".equals(collectTaskInfo.getString("status"))) {
                // For stop, B and C both go straight to the confirm dialog, with no fill-task
                // check as in completion.
                this.showStopConfirm();
            } else if ("C".equals(collectTaskInfo.getString("status"))) {
                this.showStopConfirm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅进行中或待汇总的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // These callback ids must match the ones given to ConfirmCallBackListener in
        // showCompleteConfirm and showStopConfirm.
        if ("completeTask".equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                long collecttaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
                // Time passes between showing the dialog and the answer, so the task is loaded
                // again and permission and status are checked again before anything changes. This
                // loaded object is what executeOperate receives.
                DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());
                if (!checkPerm(collecttaskInfo)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin", new Object[0])));
                } else {

                    String status = collecttaskInfo.getString("status");
                    if (!HRStringUtils.equals("B", status) && !HRStringUtils.equals("C", status)) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅进行中或待汇总的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    // The reason text travels to the "finish" operation as the variable_stopreason
                    // option.
                    operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已完成，填报任务未上报。", "CollectTaskformPlugin_2", "sihc-soebs-formplugin"));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("finish", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                    if (!operationResult.isSuccess()) {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        // Only the first error of the first validation result is shown, and the
                        // others are dropped; a failure without one shows the operation's message.
                        String message = validateErrors.isEmpty() ? operationResult.getMessage()
                                : ((OperateErrorInfo) validateErrors.get(0).getAllErrorInfo().get(0)).getMessage();
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("完成采集任务。", "CollectTaskformPlugin_9", "sihc-soebs-formplugin"));
                    // The refresh rebinds the page, so the header and starting panel follow the
                    // new status.
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if ("stopTask".equals(event.getCallBackId()) && result == MessageBoxResult.Yes) {
            long collecttaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
            // Reloaded for the same reason as in the completion branch, because permission or
            // status may have changed while the dialog was open.
            DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());
            if (!checkPerm(collecttaskInfo)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin", new Object[0])));
            } else {
                //校验状态
                String status = collecttaskInfo.getString("status");
                if (!HRStringUtils.equals("B", status) && !HRStringUtils.equals("C", status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅进行中或待汇总的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }

                OperateOption operateOption = OperateOption.create();
                // Same variable name as in completion, carrying the termination reason to the
                // "stop" operation.
                operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已终止。", "CollectTaskformPlugin_8", "sihc-soebs-formplugin"));
                OperationResult operationResult = OperationServiceHelper.executeOperate("stop", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                if (!operationResult.isSuccess()) {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    // As in completion, only the first error of the first validation result is
                    // shown, falling back to the operation message.
                    String message = validateErrors.isEmpty() ? operationResult.getMessage()
                            : ((OperateErrorInfo) validateErrors.get(0).getAllErrorInfo().get(0)).getMessage();
                    this.getView().showErrorNotification(message);
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("终止采集任务。", "CollectTaskformPlugin_10", "sihc-soebs-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void showCompleteConfirm() {
        ConfirmCallBackListener confirm = new ConfirmCallBackListener("completeTask", this);
        // OKCancel buttons; confirmCallBack acts only when the result is Yes and ignores any other
        // answer.
        this.getView().showConfirm(ResManager.loadKDString("完成任务后未上报的填报任务将不可再上报，并且不可再汇总报表，是否确认提交？", "CollectTaskformPlugin_6", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, confirm);
    }

    private void showStopConfirm() {
        ConfirmCallBackListener confirm = new ConfirmCallBackListener("stopTask", this);
        this.getView().showConfirm(ResManager.loadKDString("终止任务后未上报的填报任务将不可再上报，并且不可再汇总报表，是否确认提交？", "CollectTaskformPlugin_7", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * Checks two organization scopes in order, and the first full-access result returns true at
     * once. The admin-org result requires the task's disunit id to be in its list, and the
     * permission-service result requires the org id to be in its list; an empty result skips its
     * check. Example: admin orgs [100, 200] with disunit 100 passes the first check, then
     * permission orgs [300] with org 400 returns false.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");

        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit");
        // Queried for the current request's user; the true argument is passed through to
        // PermissionServiceHelper as given.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);

        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            // Full admin-org access returns true without checking the permission-service scope at
            // all.
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            // Assumes disunit is set on the task; its id must appear among the admin
            // organizations.
            if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                return false;
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                return false;
            }
        }
        // Reached when both results were empty, or when neither full-access flag was set and both
        // id checks passed.
        return true;
    }
}
