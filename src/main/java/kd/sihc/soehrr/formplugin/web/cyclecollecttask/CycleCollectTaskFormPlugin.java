/*
 * Drives the edit form of a cyclic collection task. Binding fills in a default distributing unit
 * for new records, builds the distribution-date entry for saved ones, and refreshes the distribute
 * and enable controls; that refresh runs again after every operation. Operation keys are routed to
 * checks or pickers on CycCollService and CollectTaskFormService, and dialog close callbacks are
 * sent back to handlers on those services by action id. Changing the report classification or the
 * distributing unit asks for confirmation. When the user declines, the previous value is restored
 * from the page cache.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * Registers itself as the F7 listener for the fillunits field, so beforeF7Select below runs before
 * that picker opens.
 */
public class CycleCollectTaskFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Both services come from ServiceFactory; CollectTaskFormService covers logic shared with
     * ordinary collection tasks, and CycCollService covers the cyclic parts.
     */
    private CollectTaskFormService collectTaskService = ServiceFactory.getService(CollectTaskFormService.class);
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fillUnits = (BasedataEdit) getView().getControl("fillunits");
        // 采集计划填报对象
        fillUnits.addBeforeF7SelectListener(this);
    }

    /**
     * 业务扩展，在模型对象绑定参数的后、执行加载数据之前
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取状态，判断是不是新增状态
        if (OperationStatus.ADDNEW == formShowParameter.getStatus()) {
            // 获取公司
            DynamicObject companyInfo = collectTaskService.getCompanyByCurrentUserId();
            // The default is set only when a company object is returned and has a company
            // property; otherwise disunit stays empty.
            if (null != companyInfo && companyInfo.containsProperty("company")) {
                getModel().setValue("disunit", companyInfo.getDynamicObject("company").getLong("id"));
            }
        }
        Long pkId = (Long)this.getModel().getValue("id");
        // An id of 0 means the record has not been saved yet, so the distribution-date panel is
        // hidden until a first save.
        if (pkId.longValue() == 0L) {
            this.getView().setVisible(Boolean.FALSE, "distributedateflex");
        } else {
            this.cycCollService.initDistributeDateEntry(this.getView());
            SoeHrrPageUtils.setViewEditAfterOperation(this.getView());
        }
        // Marks the model as unchanged, so the defaults set above do not count as user edits.
        this.getModel().setDataChanged(false);
        this.cycCollService.showDisAndEnable(this.getView());
    }

    /**
     * @param args
     * @description 操作前统一处理提示
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Without a report classification the operation only shows a tip and the report picker is
        // not opened.
        if ("addreport".equals(operateKey)) {
            //校验报表分类
            if (HRObjectUtils.isEmpty(getModel().getValue("reportclassify"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择报表分类。", "CollectTaskPlugin_2", "sihc-soehrr-formplugin"));
            } else {
                collectTaskService.openAddReportF7(this, getView());
            }
        } else if ("batchsetting".equals(operateKey)) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl("taskfillobjs");
            int[] selectRows = entryGrid.getSelectRows();
            // Batch setting needs at least one selected row in the taskfillobjs grid before the
            // org picker opens.
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0", "sihc-soehrr-formplugin"));
            } else {
                cycCollService.openBatchSetHrOrg(this, getView());
            }
        } else if ("batchsettingdate".equals(operateKey)) {
            // 获取分录选中的数据
            int[] dateTabSelectRows = cycCollService.getDateTabSelectRows(getView());
            if (dateTabSelectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0", "sihc-soehrr-formplugin"));
            } else {
                this.cycCollService.openBatchSetDateEntry(this, this.getView());
            }
        } else if ("save".equals(operateKey)) {
            // This runs before the save executes, so dates copied from the distribution-date entry
            // into the upper entry are part of the saved entity.
            DynamicObject cycCollectTask = this.getModel().getDataEntity(true);
            // 给分发日期设置值给上表体的 分发日期
            this.cycCollService.setShowEntryToDisDate(cycCollectTask);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after every operation, whatever its key or result, so the distribute and enable
        // controls follow the current state.
        this.cycCollService.showDisAndEnable(this.getView());
        // 保存或删除分录后重新加载分发日期分录
        if ("save".equals(args.getOperateKey())) {
            // Save and entry deletion can both change the report rows, so the distribution-date
            // entry is rebuilt from them.
            this.cycCollService.initDistributeDateEntry(this.getView());
        }else if ("deleteentry".equals(args.getOperateKey())) {
            this.cycCollService.initDistributeDateEntry(this.getView());
        }else if ("enable".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Boolean isMsg = (Boolean)this.getModel().getValue("ismsg");
            if (isMsg) {
                // 弹窗消息配置
                this.cycCollService.openMsgShowForm(this.getView());
            } else {
                // The notification goes to the parent view because this view is closed right
                // afterwards.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("启用成功。", "MsgSendPlugin_3", "sihc-soehrr-formplugin"));
            }

            // 启用成功后，关闭页面
            this.getView().close();
        }
    }

    /**
     * 业务扩展，在F7选择事件之前
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // 处理填报对象单据体F7过滤条件
        if ("fillunits".equals(propertyName)) {
            // Only the fillunits picker gets its filter parameters set; other F7 fields are left
            // as they are.
            collectTaskService.setFillUnitsShowParameter(beforeF7SelectEvent, this, getView(), getView().getEntityId());
        }
    }

    /**
     * 字段值变化监听
     *
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // fieldName标识被修改的控件的key
        String fieldName = evt.getProperty().getName();

        //处理报表分类联动逻辑
        if ("reportclassify".equals(fieldName)) {
            cycCollService.reportClassifyChangeHandler(evt, getView(), this);
        } else if ("disunit".equals(fieldName)) {
            collectTaskService.disUnitChangeHanlder(evt, getView(), this);
        }else if ("ismsg".equals(fieldName)) {
            // Turning the message flag on or off clears any message content already entered.
            this.getModel().setValue("msgcontent_tag", (Object)null);
        }
    }

    /**
     * 确认回调事件
     *
     * @param mbce
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // This is the answer to the confirmation raised when the report classification changes.
        // Yes discards all report rows and loads the default template for the new classification.
        if ("changeReportClass".equals(mbce.getCallBackId())) {
            if (mbce.getResult() == MessageBoxResult.Yes) {

                //删除报表分录数据
                getModel().deleteEntryData("taskfillobjs");

                //删除报表分类点击是，设置默认报表
                DynamicObject reportClassify = (DynamicObject) getModel().getValue("reportclassify");
                cycCollService.setDefaultRptTpl(reportClassify, getView());
            } else {
                // 获取参数封装报表分类,回填数据
                String rptClassifyId = getPageCache().get("oldClass");
                // The cancel flag is written before setValue, because setValue raises
                // propertyChanged for reportclassify again and the old value is put back.
                getPageCache().put(CollectTaskConstants.FLAG, CollectTaskConstants.CANCEL);
                getModel().setValue("reportclassify", Long.parseLong(rptClassifyId));
            }
        } else if ("changeDisUnit".equals(mbce.getCallBackId())) {
            if (mbce.getResult() == MessageBoxResult.Yes) {
                // 获取配置的填报对象单位
                List<DynamicObject> cofigExeUnit = collectTaskService.getConfigExeUnit(this.getView(), "soehrr_cyccollecttask");

                // 根据所选分发单位带出填报对象，无配置时清空
                DynamicObjectCollection taskFillObjEntry = getModel().getEntryEntity("taskfillobjs");
                if (!cofigExeUnit.isEmpty()) {
                    // For example, with two rows and three configured units, each row's list is
                    // cleared and ends up holding the same three units, each stored under
                    // fbasedataid.
                    for (DynamicObject taskFillObj : taskFillObjEntry) {
                        DynamicObjectCollection fillUnits = taskFillObj.getDynamicObjectCollection("fillunits");
                        fillUnits.clear();
                        cofigExeUnit.forEach((fillUnitObj) -> {
                            DynamicObject fillUnit = fillUnits.addNew();
                            fillUnit.set("fbasedataid", fillUnitObj);
                        });
                    }
                } else {
                    for (DynamicObject taskFillObj : taskFillObjEntry) {
                        // With no configured units, every row's fill units are set to null.
                        taskFillObj.set("fillunits", null);
                    }
                }
                // The rows were changed on the entity directly rather than through setValue, so
                // the grid is refreshed explicitly.
                this.getView().updateView("taskfillobjs");
            } else {
                // Same rollback as for the classification: set the cancel flag, then restore the
                // unit id saved under oldUnit.
                this.getPageCache().put(CollectTaskConstants.FLAG, CollectTaskConstants.CANCEL);
                this.getModel().setValue("disunit", Long.parseLong(this.getPageCache().get("oldUnit")));
            }
        }
    }

    /**
     * 关闭弹框事件
     * @param ccbe
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        String actionId = ccbe.getActionId();
        if ("reportUnit".equals(actionId)) {
            // 填报单位关闭弹框事件
            cycCollService.fillUnitsCloseCallBackHandler(ccbe, getView());
        } else if ("addreport".equals(actionId)){
            //新增报表分录关闭回调事件
            cycCollService.addReportCloseCallBackHandler(ccbe,getView());
            // New report rows can change the distribution dates, so the entry is rebuilt after the
            // report rows are filled in.
            this.cycCollService.initDistributeDateEntry(this.getView());
        }else if ("fillunits".equals(actionId)) {
            //填报对象分录关闭回填事件
            collectTaskService.fillUnitsCloseCallBackHandler(ccbe,getView());
        }
        else if ("batchsettingdate".equals(actionId)) {

            // 批量设置日期关闭回填值
            this.cycCollService.batchSetDateHandler(ccbe, this.getView());
        }
    }

    /**
     * 关闭前事件
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // The base date field names are passed to setBizChanged first, then the same four names
        // with each CycleCollectTaskEnum field prefix in front of them.
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"startdateval", "enddateval", "dataendtimeval", "datastarttimeval"});
        CycleCollectTaskEnum[] cycEnums = CycleCollectTaskEnum.values();
        int enumCount = cycEnums.length;
        for(int i = 0; i < enumCount; ++i) {
            CycleCollectTaskEnum cycEnum = cycEnums[i];
            String fieldPrefix = cycEnum.getFieldPrefix();
            // For a prefix p this gives pstartdateval, penddateval, pdataendtimeval and
            // pdatastarttimeval; the suffix is joined the same way as in the base names.
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{fieldPrefix + "startdateval", fieldPrefix + "enddateval", fieldPrefix + "dataendtime" + "val", fieldPrefix + "datastarttime" + "val"});
        }

    }
}
