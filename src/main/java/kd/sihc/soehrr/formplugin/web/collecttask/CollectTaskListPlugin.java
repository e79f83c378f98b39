/*
 * Customizes the collect-task list. Rows sort by latest modification, the "enable" column is
 * hidden, and publish and delete are checked before they run. Clicking a task number does one of
 * two things. For a task whose status is not "A", it runs an org permission check and opens a
 * detail page. For a status "A" task that already has a fill task, it opens the issue edit form.
 * After a successful delete the linked fill tasks are removed too. After a successful publish, a
 * message-sending page opens when the task has messaging turned on.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

public class CollectTaskListPlugin extends AbstractListPlugin implements CommonListSelectCheck{
    /**
     * Bound to soehrr_collecttask and shared. It serves the hyperlink load, the publish existence
     * check and the post-publish lookup.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
    private static final CollectTaskApplicationService collectTaskApplicationService = ServiceFactory.getService(CollectTaskApplicationService.class);
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Most recently modified tasks come first.
        event.setOrderBy("modifytime desc");
    }
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Only the first column keyed "enable" is removed. Breaking right after the remove also
        // avoids stepping over the index that the removal shifted.
        for (int i = 0; i < listColumns.size(); i++) {
            if ("enable".equals(listColumns.get(i).getListFieldKey())) {
                listColumns.remove(i);
                break;
            }
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Only operations listed in LIST_OP get the selection-count check.
        if(SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            listSelectCountCheck(this.getView(), evt, this.getSelectedRows());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("number",fieldName)){
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is the collect task id, unboxed to long here.
            long taskId = (Long) listView.getFocusRowPkId();
            DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(taskId);
            HRBaseServiceHelper filltaskHelper = new HRBaseServiceHelper("soehrr_filltask");
            // Fill tasks whose hatchsolution points at this collect task. Only the first one's id
            // is used below.
            DynamicObject[] fillTasks = filltaskHelper.query("hatchsolution",new QFilter[]{new QFilter("hatchsolution","=",taskId)});
            String taskStatus = dynamicObject.getString("status");
            // Any status other than "A" cancels the default link action and opens the detail page
            // instead. With status "A", the issue form opens only when a fill task exists;
            // otherwise the default link action goes on.
            if (!"A".equals(taskStatus)){
                args.setCancel(true);
                showDataReportTaskPage(taskId);
            }else if (fillTasks.length >0){
                args.setCancel(true);
                long filltaskId = fillTasks[0].getLong("id");
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_colltaskfillissue");
                // The page id joins the fill task id and the global session id. Opening the same
                // fill task again in the same session therefore targets the same page id.
                formShowParameter.setPageId("soehrr_colltaskfillissue"+filltaskId+ RequestContext.get().getGlobalSessionId());
                if (taskId != 0) {
                    formShowParameter.setPkId(taskId);
                }
                formShowParameter.setStatus(OperationStatus.EDIT);
                // CollectTaskIssuePlugin reads "filltask" and "orgid" in beforeBindData. The first
                // drives all of its loading, and the second seeds the org field the first time the
                // page binds.
                formShowParameter.setCustomParam("filltask",filltaskId);
                formShowParameter.setCaption(ResManager.loadKDString("新增数据采集任务","FillTaskListPlugin_10", "sihc-soehrr-formplugin"));
                DynamicObject currentUserFirstHrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
                if (currentUserFirstHrBu != null) {
                    formShowParameter.setCustomParam("orgid", currentUserFirstHrBu.get("id"));
                }
                getView().showForm(formShowParameter);
            }
        }
    }
    private void showDataReportTaskPage(Long taskId){
        // The task is reloaded through the list's own bill form id rather than through the shared
        // soehrr_collecttask helper.
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(taskId);
        // Without permission, only an error notice shows and no page opens.
        if (!checkPerm(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无”数据采集任务“的“查询”权限，请联系管理员。", "CollectTaskListPlugin_1", "sihc-soehrr-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id is the task key plus the session id. The detail form receives the key as its
        // "id" parameter, and the caption ends with the task name.
        formShowParameter.setPageId("soehrr_clcttaskdet"+dynamicObject.getPkValue()+ RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id",dynamicObject.getPkValue());
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("publish".equals(operateKey)){
            // Publish works on one row at a time. Selecting two or more rows cancels the operation
            // with a tip.
            if (listSelectedData.size() > 1){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅支持一条数据操作。", "ResearchTaskListPlugin_0", "sihc-soebs-formplugin"));
                return;
            }
             // Re-reads the selected task. A row deleted since the list loaded then cancels
             // publish with a refresh hint instead of letting it run.
             DynamicObject collectTaskInfo = hrBaseServiceHelper.queryOne("id,status",new QFilter("id","=",(Long)listSelectedData.getPrimaryKeyValues()[0]));
             if (HRObjectUtils.isEmpty(collectTaskInfo)){
                 this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin"));
                 args.setCancel(true);
                 return;
             }
        }else if ("delete".equals(operateKey)) {
            // Delete is capped at 200 selected rows. Selecting 201 or more cancels the whole
            // operation, so nothing is deleted.
            if (args.getListSelectedData().size() > 200) {
                getView().showTipNotification("最多可选择200条数据执行。");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
       if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
           // Only rows reported as successfully deleted have their fill tasks removed. After a
           // partial failure, the fill tasks of the failed rows stay in place.
           if (operationResult.isSuccess()) {
               List<Object> successPkIds = operationResult.getSuccessPkIds();
               //删除上报任务 同时删除填报任务
               FillTaskService.ins().deleteHatchsolution(successPkIds);
           }
        }
        //发布后，若“启用消息”=是，则引导至消息发送页面。若开始时间早于当前时间，自动跳转发布；否则自动跳转定时发布
        if ("publish".equals(afterDoOperationEventArgs.getOperateKey())&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // Only the first successful key is used, which matches the one-row limit that
            // beforeDoOperation enforces for publish.
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("starttime,ismsg",operationResult.getSuccessPkIds().get(0));
            Date starttime = dynamicObject.getDate("starttime");
            boolean ismsg =dynamicObject.getBoolean("ismsg");
            if (ismsg){
                // A start time strictly before now selects "publish"; a start time equal to or
                // after now selects "timed_publish". For example, a start an hour ago gives
                // publish, and a start tomorrow gives timed_publish.
                boolean before = starttime.before(new Date());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview_inh");
                // The page id adds a "publish" suffix to the task key and the session id.
                formShowParameter.setPageId("soehrr_msgsendview_inh"+operationResult.getSuccessPkIds().get(0)+RequestContext.get().getGlobalSessionId()+"publish");
                formShowParameter.setCustomParam("id", (Long)operationResult.getSuccessPkIds().get(0));
                if (before){
                    formShowParameter.setCustomParam("parameteroptype","publish");
                }else{
                    formShowParameter.setCustomParam("parameteroptype","timed_publish");
                }
                getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Two scopes are checked in order. First, the admin org scope from getUserAdminOrgs for the
     * disunit field is checked against the task's disunit. Then the user's business org scope is
     * checked against the task's org. Full admin scope returns true at once and skips the business
     * check, and a disunit outside the admin list returns false. An empty scope result is skipped,
     * so the result is true when both are empty. Example: admin orgs [100,200] with disunit 100
     * pass the first check, but business orgs [5] with org 7 give false.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo){
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit");//管理员范围
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);//业务范围
        if (!HRObjectUtils.isEmpty(userAdminOrgs)){
            if(userAdminOrgs.isHasAllOrgPerm()){
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(disUnit.getLong("id"))){
                return false;
            }
        }
        if(!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if(userHasPermOrgs.hasAllOrgPerm()){
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if(!hasPermOrgs.contains(org.getLong("id"))) {
                return false;
            }
        }
        // Reached when every non-empty scope contains the task's disunit or org, or when neither
        // scope returned anything.
        return true;
    }
}
