/*
 * Drives the edit form that issues a data collection task from a fill task. On binding, it loads
 * the fill task named by the "filltask" show parameter and finds the collect task that the fill
 * task points to. CollectTaskFormService then fills the model, and the plugin locks fields and
 * sets date limits. Operations go to the same service: batch setting opens a report-unit picker
 * whose result returns through closedCallBack, and save and publish run its checks. The org field
 * is set once per page, and a page-cache entry records that it was set.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

public class CollectTaskIssuePlugin extends HRDataBaseEdit implements CollectTaskConstants {

  /**
   * Shared by all instances of the plugin. Every model and view change below is delegated to it,
   * with the current view or model passed in.
   */
  private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = ServiceFactory.getService(CollectTaskFormService.class);

  @Override
  public void afterCreateNewData(EventObject eventObject) {

  }

  @Override
  public void beforeBindData(EventObject e) {
    FormShowParameter formShowParameter =  getView().getFormShowParameter();
    IDataModel dataModel = getModel();
    //填报任务id
    Long taskId = (Long) formShowParameter.getCustomParam("filltask");
    // Without a "filltask" parameter nothing is loaded and the form binds as it is. Every step
    // below depends on that fill task.
    if (taskId != null) {
      setOrg(formShowParameter);
      HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_filltask");
      DynamicObject task = hrBaseServiceHelper.loadSingle(taskId);
      // The fill task's "solution" value is the key passed to CollectTaskQueryService.getByTaskId.
      // Both the collect task found and the fill task are then handed to the service.
      Long solution = task.getLong("solution");
      //查询的数据采集任务
      DynamicObject collectTask = CollectTaskQueryService.getByTaskId(solution);
      COLLECT_TASK_FORM_SERVICE.setTaskIssueValue(dataModel,collectTask,task);
      getView().setEnable(Boolean.FALSE,"reportclassify","disunit","year");
      Date startDate = (Date) collectTask.get("starttime");
      DateTimeEdit startTime = (DateTimeEdit) this.getControl("starttime");
      // Both pickers get the same lower bound, computed once from the collect task's start time.
      // The end picker is not tied to whatever start time the user chooses.
      startTime.setMinDate(COLLECT_TASK_FORM_SERVICE.getMinDate(startDate, "start"));
      DateTimeEdit endTime = (DateTimeEdit) this.getControl("endtime");
      endTime.setMinDate(COLLECT_TASK_FORM_SERVICE.getMinDate(startDate, "start"));
      Long id = (Long) this.getModel().getValue("id");
      // An id of 0 means the model holds no saved record yet. Only then is a new collect-task id
      // generated and the attachments, hatch solution values and config filled in, so reopening a
      // saved record keeps its stored data.
      if (id.equals(0L)) {
        long newID = ORM.create().genLongId("soehrr_collecttask");
        getModel().setValue("id", newID);
        COLLECT_TASK_FORM_SERVICE.bindParentAttachment(getView(),task);
        COLLECT_TASK_FORM_SERVICE.setHatchSolutionValue(task,getView(),startDate);
        // Clears the changed flag after the code-driven setValue calls, so the prefilled values
        // are not counted as user edits.
        getModel().setDataChanged(false);
        COLLECT_TASK_FORM_SERVICE.taskConfig(taskId,getView());
      }
    }
  }

  @Override
  public void afterBindData(EventObject event) {
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    IFormView view = getView();
    FormShowParameter formShowParameter =  view.getFormShowParameter();
    //填报任务id
    Long taskId = (Long) formShowParameter.getCustomParam("filltask");
    FormOperate source = (FormOperate) args.getSource();
    String operateKey = source.getOperateKey();
    if ("batchsetting".equals(operateKey)) {
      EntryGrid entryGrid = this.getView().getControl("taskfillobjs");
      int[] selectRows = entryGrid.getSelectRows();
      // Batch setting needs at least one selected row in the taskfillobjs entry and a fill task
      // id. Otherwise it returns without opening the picker and without cancelling the operation.
      if (selectRows.length == 0 || taskId == null) {
        return;
      }
      COLLECT_TASK_FORM_SERVICE.openReportUnit(this,view);
    } else if ("save".equals(operateKey)) {
      COLLECT_TASK_FORM_SERVICE.dataVerify(args,taskId,view);
    } else if ("publish".equals(operateKey)) {
      // When dataVerify returns true, publish stops here and fillUnitCheck does not run. Any
      // cancellation is whatever dataVerify did to args.
      boolean result = COLLECT_TASK_FORM_SERVICE.dataVerify(args,taskId,view);
      if (result) {
        return;
      }
      COLLECT_TASK_FORM_SERVICE.fillUnitCheck(args,taskId,view);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    // Only callbacks with the action id "reportUnit" reach the batch handler. Other callbacks stop
    // at the base class.
    if ("reportUnit".equals(closedCallBackEvent.getActionId())) {
      COLLECT_TASK_FORM_SERVICE.batchReportUnitSettingHandler(closedCallBackEvent,getView());
    }
  }

  private void setOrg(FormShowParameter formShowParameter) {
    // The "org" page-cache entry marks that org was already set on this page. A later bind of the
    // same page therefore leaves the org field as it is.
    String orgCache = this.getPageCache().get("org");
    if (HRStringUtils.isEmpty(orgCache)) {
      Object orgid = formShowParameter.getCustomParam("orgid");
      if (!Objects.isNull(orgid)) {
        // Going through String lets orgid arrive as any number type or as a numeric string. A
        // non-numeric string throws NumberFormatException, and a missing orgid clears the org
        // field instead.
        this.getModel().setValue("org", Long.valueOf(String.valueOf(orgid)));
      }else{
        this.getModel().setValue("org", null);
      }
      this.getPageCache().put("org", "org");
    }
  }
}
