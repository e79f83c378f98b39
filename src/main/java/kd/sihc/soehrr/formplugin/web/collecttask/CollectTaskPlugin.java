/*
 * Drives the edit page of a data-collection task. Most per-form work is handed to a shared
 * CollectTaskFormService, with the current view or model passed in. Field lookups, defaults before
 * binding, save and publish permission checks, follow-up pages after success, and confirm or close
 * callbacks all go through that service. The page cache is shared between steps: the old report
 * classification and issuing unit are kept there, and a FLAG/CANCEL marker is written before those
 * values are restored. After a successful save or publish, the fill task that opened this page
 * gets the new task id, and the parent list is refreshed.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 数据采集任务编辑页插件
 */
public class CollectTaskPlugin extends HRDataBaseEdit implements CollectTaskConstants, UploadListener, BeforeF7SelectListener {

	/**
	 * A single service instance serves every instance of this plugin, so it is given the view,
	 * model or event on each call.
	 */
	private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = ServiceFactory.getService(CollectTaskFormService.class);
	private static final Log LOG = LogFactory.getLog(CollectTaskPlugin.class);
	/**
	 * Helper for the soehrr_filltask entity; updateHatchsolution is its only user.
	 */
	private static final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册填报单位
		BasedataEdit fillUnits = this.getView().getControl("fillunits");
		fillUnits.addBeforeF7SelectListener(this);
		// 注册任务下达单位
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		// 数据所属期间
		BasedataEdit belongPeriod = this.getView().getControl("belongperiod");
		belongPeriod.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 默认采集模式设置
		getModel().setValue("ifinform", "1");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// A new record gets a start time, a task source of 0 and a default issuing unit; an
		// existing record being edited has its dates prepared by the service instead.
		if(OperationStatus.ADDNEW == formShowParameter.getStatus()) {
			// 开始时间默认系统当前时间
			getModel().setValue("starttime", new Date());
			getModel().setValue("tasksource", 0);
			// 新增时初始化下达单位
			COLLECT_TASK_FORM_SERVICE.initBelowOrg(getView());
		} else if(OperationStatus.EDIT == formShowParameter.getStatus()) {
			COLLECT_TASK_FORM_SERVICE.setDate(getModel());
		}
		// This runs after the start-time default so the end-time handling sees the start time just
		// set.
		COLLECT_TASK_FORM_SERVICE.endTimeHandler(getView());
		// 控制任务下达和管理字段
		COLLECT_TASK_FORM_SERVICE.setFieldVisable(getView());
		
		COLLECT_TASK_FORM_SERVICE.setYearComboItems(getView());
		DateTimeEdit startDateTime = (DateTimeEdit)getControl("starttime");
		// Start times earlier than the current date cannot be picked in the control.
		startDateTime.setMinDate(HRDateTimeUtils.getNowDate());
		// Clears the dirty flag so the values written above do not count as unsaved user edits
		// when the form is closed.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String propertyName = beforeF7SelectEvent.getProperty().getName();
		// Only fillunits and belongperiod are adjusted; org lookups open with no extra filter.
		if("fillunits".equals(propertyName)) {
			// 填报单位->任务下达单位的管理单位
			COLLECT_TASK_FORM_SERVICE.setFillUnitsShowParameter(beforeF7SelectEvent, this,this.getView());
		} else if("belongperiod".equals(propertyName)) {
			// The entry row being edited, used to read the period type on the same row.
			int row = beforeF7SelectEvent.getRow();
			// The belongperiod lookup is limited to periods of the period type chosen on the same
			// row; without one the lookup does not open.
			DynamicObject periodTypeInfo = (DynamicObject) getModel().getValue("periodtype", row);
			if (periodTypeInfo == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择期间类型。", "CollectTaskPlugin_33",
						"sihc-soehrr-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// For example, a period type with id 5 limits the lookup to periods whose periodtype
			// equals 5.
			beforeF7SelectEvent.setCustomQFilters(
					Collections.singletonList(new QFilter("periodtype", "=", periodTypeInfo.getLong("id"))));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Present only when the page is opened with a filltask custom parameter; it is null
		// otherwise.
		Long taskId =(Long) formShowParameter.getCustomParam("filltask");
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if("addreport".equals(operateKey)){
			// Without a report classification only a tip is shown; the report picker opens only
			// when one is set.
			if(HRObjectUtils.isEmpty(getModel().getValue("reportclassify"))){
				getView().showTipNotification(ResManager.loadKDString("请选择报表分类。", "CollectTaskPlugin_2",
						"sihc-soehrr-formplugin", new Object[0]));
			}else{
				COLLECT_TASK_FORM_SERVICE.openAddReportF7(this,this.getView());
			}
		} else if("batchsetting".equals(operateKey)) {
			EntryGrid entryGrid = this.getView().getControl("taskfillobjs");
			int[] selectRows = entryGrid.getSelectRows();
			// With no grid rows selected a tip is shown; with rows selected, the batch setting
			// dialog opens only when no filltask parameter is present.
			if(selectRows.length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0",
						"sihc-soehrr-formplugin", new Object[0]));
			}else if (taskId == null) {
				COLLECT_TASK_FORM_SERVICE.openBatchSetting(this,this.getView());
			} 


		} else if("save".equals(operateKey)) {

			//非空校验
			FieldTip orgTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3",
					"sihc-soehrr-formplugin", new Object[0]), "org", !HRObjectUtils.isEmpty(getModel().getValue("org")));
			// getFieldTip receives the message, the field key and a flag that is true when the
			// field has a value.
			FieldTip disUnitTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3",
					"sihc-soehrr-formplugin", new Object[0]), "disunit", !HRObjectUtils.isEmpty(getModel().getValue("disunit")));

			// Both tips are shown each time; cancelling the save is left to the permission check
			// below.
			this.getView().showFieldTip(orgTip);
			this.getView().showFieldTip(disUnitTip);
			//数据重置，返回符合权限的值
			Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(getModel());
			//校验是否有保存权限，无权限时取消操作
			String message = ResManager.loadKDString("无”数据采集任务“的“保存”权限，请联系管理员。", "CollectTaskPlugin_32",
					"sihc-soehrr-formplugin", new Object[0]);
			// Save goes ahead only if every remaining fill unit passes the permission check.
			checkPerm(args,fillUnits,message);
		}else if("publish".equals(operateKey)) {
			//数据重置，返回符合权限的值
			Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(getModel());
			//校验是否有发布权限，无权限时取消操作
			String message = ResManager.loadKDString("无”数据采集任务“的“发布”权限，请联系管理员。", "CollectTaskPlugin_31",
					"sihc-soehrr-formplugin", new Object[0]);
			// Publish uses the same fill-unit permission check as save, with its own message.
			checkPerm(args,fillUnits,message);
		}
	}

	/**
	 * Asks the HR permission service which fillunits dimension values the current user may use for
	 * this entity. If the result is "all", nothing is checked. Otherwise each fill unit id must be
	 * among the returned ids; the first one missing shows the error and cancels the operation. For
	 * example, allowed {"10","20"} and fill units {10,30}: 30 is missing, so the operation is
	 * cancelled. An empty fill-unit set always passes.
	 */
	private void checkPerm(BeforeDoOperationEventArgs args, Set<Long> fillUnits,String message) {
		//获取有权限的填报单位
		DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
				"getEntityDimValue", new Object[]{RequestContext.get().getCurrUserId(), "soehrr", "soehrr_collecttask", "47150e89000000ac", "fillunits"});
		//判断是否全部有权限
        if (!result.isAll()) {
            Set<String> hasPermOrgs = result.getDimValueIds();
			// The service returns ids as strings, so they are parsed to Long to compare with the
			// Long fill-unit ids.
			List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
			for (Long fillUnit : fillUnits) {
				if (!ids.contains(fillUnit)) {
					this.getView().showErrorNotification(message);
					args.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		event.setSkipNoField(true);
		// The status is written and then marked, with exeunits, through FormBizChangeUtils before
		// the dirty check. If no business-changed properties remain, the model is marked unchanged
		// so closing does not prompt.
		getModel().setValue("status", "A");
		DynamicObject dataEntity = getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, new String[]{"exeunits", "status"});
        // 校验脏数据
        List<IDataEntityProperty> bizChangedProperties =  (List<IDataEntityProperty>)dataEntity.getDataEntityState().getBizChangedProperties();
        if(bizChangedProperties.isEmpty()){
            getModel().setDataChanged(false);
        }
	}

	/**
	 * 填报任务新建-》保存，更新填报任务表的采集方案字段
	 * @param afterDoOperationEventArgs 事件类型
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Follow-up steps run only when the operation result reports success.
		if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			//更新填报任务的采集方案并刷新列表
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			// The first successful primary key is taken as this task's id.
			updateHatchsolution(operationResult.getSuccessPkIds().get(0));
			refreshList();
		} else if ("publish".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			//更新填报任务的采集方案并刷新列表
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			updateHatchsolution(operationResult.getSuccessPkIds().get(0));
			refreshList();
			Date starttime =(Date) getModel().getValue("starttime");
			// True when the start time has already passed; openMsgShowForm then passes "publish"
			// instead of "timed_publish".
			boolean before =starttime.before(new Date());
			// The ismsg value is unboxed directly from the model.
			boolean ismsg =(Boolean)getModel().getValue("ismsg");
			if(ismsg){
				// When ismsg is true the message-sending page opens; otherwise the task detail
				// page opens.
				openMsgShowForm(before);			 
			}else {
			 showDataReportTaskPage();			 	
			}

		} else if("deleteentry".equals(operateKey)) {
			// After rows are deleted, the fill units are filtered again against the model.
			COLLECT_TASK_FORM_SERVICE.filterFillUnit(getModel());
		}
	}

	private void openMsgShowForm(boolean before) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 在主tab新开面板
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("soehrr_msgsendview_inh");
		// The page id joins the form id, task id, global session id and "publish", so it is the
		// same for the same task within one session.
		formShowParameter.setPageId("soehrr_msgsendview_inh" + this.getModel().getDataEntity().getPkValue()
				+ RequestContext.get().getGlobalSessionId() + "publish");
		formShowParameter.setCustomParam("id",this.getModel().getDataEntity().getPkValue());
		formShowParameter.setCustomParam("page", "publishDetails");
		if(before){
			formShowParameter.setCustomParam("parameteroptype", "publish");
		}else{
			formShowParameter.setCustomParam("parameteroptype", "timed_publish");
		}
		this.getView().showForm(formShowParameter);
	}
	/**
	 * 切换报表分类、下达单位后的确认回调
	 * @param messageBoxClosedEvent 事件类型
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The callback ids come from the message boxes shown when the report classification or
		// issuing unit changes.
		if ("changeReportClass".equals(messageBoxClosedEvent.getCallBackId())) {
			//如果返回选择“是”，那么删除taskfillobjs报表分录信息，然后执行fillTaskSetting()带出报表分类下的所有报表内容
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// The existing report rows are removed first, then rebuilt from the newly chosen
				// classification.
				this.getModel().deleteEntryData("taskfillobjs");
				DynamicObject reportclassify = (DynamicObject)getModel().getValue("reportclassify");
				//带出报表分类下的报表分录信息
				COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify,this.getView());
			//如果返回选择“否”，那么将报表分类填回原来的样子
			} else {
				// The previous classification id was saved in the page cache. The FLAG marker is
				// stored before setValue so it is already in the cache when that change is
				// handled.
				String id=getPageCache().get("oldClass");
				getPageCache().put(FLAG, CANCEL);
				this.getModel().setValue("reportclassify", Long.parseLong(id));
			}
		}else if("changeDisUnit".equals(messageBoxClosedEvent.getCallBackId())){
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// When the confirmation is accepted, the fill units in every report row are
				// replaced with the configured execution units. If none are configured, each row's
				// fill units are set to null.
				List<DynamicObject> cofigExeUnit = COLLECT_TASK_FORM_SERVICE.getCofigExeUnit(this.getView());
				DynamicObjectCollection taskFillObjEntry = this.getModel().getEntryEntity("taskfillobjs");
				if(!cofigExeUnit.isEmpty()){
					for (DynamicObject dynamicObject : taskFillObjEntry) {
						DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fillunits");
						dynamicObjectCollection.clear();
						cofigExeUnit.forEach(fillUnitObj ->{
							// Each configured unit becomes a new item of the multi-value field,
							// with the unit stored in fbasedataid.
							DynamicObject fillUnit = dynamicObjectCollection.addNew();
							fillUnit.set("fbasedataid",fillUnitObj);
						});
					}
				}else{
					for (DynamicObject dynamicObject : taskFillObjEntry) {
						dynamicObject.set("fillunits",null);
					}
				}
				// The rows were changed on the entity objects directly, so the grid has to be
				// refreshed explicitly.
				this.getView().updateView("taskfillobjs");
			}else{
				getPageCache().put(FLAG, CANCEL);
				// The previous issuing unit comes from the page cache and is written back after
				// the FLAG marker, as for the classification.
				this.getModel().setValue("disunit", Long.parseLong(getPageCache().get("oldUnit")));

			}
		}
	}
	/**
	 * 数据采集任务关闭回调事件
	 * @param closedCallBackEvent 事件类型
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		IFormView view = this.getView();
		// The action id set when each child form was opened decides which handler reads the
		// returned data.
		if("addreport".equals(actionId)) {
			// 点击”新增报表“选择报表返回
			COLLECT_TASK_FORM_SERVICE.addReportCloseCallBackHandler(closedCallBackEvent, view);
		} else if("fillunits".equals(actionId)) {
			// 填报单位
			COLLECT_TASK_FORM_SERVICE.fillUnitsCloseCallBackHandler(closedCallBackEvent, view);
		} else if("batchsetting".equals(actionId)){
			COLLECT_TASK_FORM_SERVICE.batchTaskSettingCallBackHandler(closedCallBackEvent, view);
		}
	}
	/**
	 * 数据采集任务值发生改变触发方法
	 * @param args 事件类型
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// Only the first change set's row index is read and passed to the row-based handlers.
		int rowIndex = args.getChangeSet()[0].getRowIndex();
		String name = args.getProperty().getName();
		IFormView view = this.getView();
		if("datastarttime".equals(name) || "dataendtime".equals(name)) {
			// 数据起始时间和数据截止时间字段发生变化
			COLLECT_TASK_FORM_SERVICE.modifyTime(name, rowIndex, view);

		} else if("reportclassify".equals(name)) {
			COLLECT_TASK_FORM_SERVICE.reportClassifyChangeHandler(args, view, this);
		} else if("belongperiod".equals(name)) {
			COLLECT_TASK_FORM_SERVICE.belongPeriodChangeHandler(args, rowIndex, view);
		} else if("year".equals(name)) {
			COLLECT_TASK_FORM_SERVICE.yearChangeHandler(view);
		} else if("disunit".equals(name)){
			COLLECT_TASK_FORM_SERVICE.disUnitChangeHanlder(args,view, this);
		} else if("starttime".equals(name)) {
			// After the end-time handling, an end time earlier than the new start time is cleared.
			// For example, start 10:00 and end 09:00 on the same day empties the end time.
			COLLECT_TASK_FORM_SERVICE.endTimeHandler(view);
			Date startTime = (Date)getModel().getValue("starttime");
			Date endTime = (Date)getModel().getValue("endtime");
			if (!HRObjectUtils.isEmpty(endTime) && !HRObjectUtils.isEmpty(startTime) && startTime.after(endTime)) {
				getModel().setValue("endtime", null);
			}	
		} else if("endtime".equals(name)) {
			COLLECT_TASK_FORM_SERVICE.endTimeChangeHandler(args, this.getView());
		} else if ("fillunits".equals(name)){
			COLLECT_TASK_FORM_SERVICE.filterFillUnit(getModel());
		}
	}
	/**
	 * Runs only when the page was opened with a filltask parameter. It loads that fill task's id
	 * and hatchsolution, writes this collection task's id into hatchsolution, and saves it.
	 */
	private void updateHatchsolution(Object collectTaskId){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("filltask"))){
			Long fillTaskId =(Long) formShowParameter.getCustomParam("filltask");
			DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,hatchsolution", new QFilter("id", "=",fillTaskId).toArray());
			fillTaskInfo.set("hatchsolution",collectTaskId);
			soehrrFilltask.update(new DynamicObject[]{fillTaskInfo});
		}
	}

	/**
	 * The refresh operation is invoked on the parent list, and sendFormAction pushes the parent's
	 * pending actions to the client.
	 */
	private void refreshList(){
		IFormView parentView = this.getView().getParentView();
		if(!HRObjectUtils.isEmpty(parentView)){
			parentView.invokeOperation("refresh");
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * 发布成功后，再打开新页面
	 */
	private void showDataReportTaskPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 在主tab新开面板
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("soehrr_clcttaskdet");
		// The page id combines the form id, task id and global session id, so the same task and
		// session always map to the same id.
		formShowParameter.setPageId("soehrr_clcttaskdet"+this.getModel().getDataEntity(true).getPkValue()+ RequestContext.get().getGlobalSessionId());
		formShowParameter.setCaption(
				ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0",
						"sihc-soehrr-formplugin", new Object[0])
						+ this.getModel().getValue("name"));
		formShowParameter.setCustomParam("id",this.getModel().getDataEntity(true).getPkValue());
		// These custom parameters tell the detail page it was opened after a publish succeeded.
		formShowParameter.setCustomParam("successsIdf", "publishSuccess");
		formShowParameter.setCustomParam("parameteroptype", "publish");
		this.getView().showForm(formShowParameter);
	}

}
