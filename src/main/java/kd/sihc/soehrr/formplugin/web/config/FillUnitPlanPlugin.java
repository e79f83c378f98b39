/*
 * Drives the fill-unit plan edit form. A new plan that is not a copy starts with one report
 * classification row. A copy takes the source name with a copy suffix, loses its classification
 * rows, and gets a copy custom parameter that afterCreateNewData checks before seeding. On save,
 * the exeunit of every entry row is checked against the user's permitted fillunits dimension
 * values. Picking message notifiers goes through an F7 close callback that keeps at most ten
 * people and writes them into the selected entry row.
 */
package kd.sihc.soehrr.formplugin.web.config;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;

/**
 * <p>功能描述：填报单位方案表单插件</p>
 */
public class FillUnitPlanPlugin extends HRDataBaseEdit implements UploadListener, BeforeF7SelectListener {

    /**
     * Used only in afterCreateNewData, to load the default classification for new plans.
     */
    private static final HRBaseServiceHelper soehrrreportclassify = new HRBaseServiceHelper("soehrr_reportclassify");
    /**
     * Loads the picked employees by id for the msgnotifier rows in closedCallBack.
     */
    private static final HRBaseServiceHelper hrpiemployee = new HRBaseServiceHelper("hrpi_employeef7query");
    /**
     * Loads the source plan during a copy so its name can seed the new one.
     */
    private final FillUnitPalnQueryService fillUnitPalnQueryService = (FillUnitPalnQueryService) ServiceFactory.getService(FillUnitPalnQueryService.class);

    /**
     * Registering here lets beforeF7Select run for msgnotifier and attach the close callback that
     * closedCallBack handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit msgnotifier = this.getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增状态下，如果不是复制操作，初始化默认的上报分类分录
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Object copy = this.getView().getFormShowParameter().getCustomParam("copy");
        // Both conditions are required: only a new form gets the row, and a copy keeps the
        // classification list that afterCopyData cleared.
        if (OperationStatus.ADDNEW.equals(status) && HRObjectUtils.isEmpty(copy)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection reportclassify = model.getDataEntity(true).getDynamicObjectCollection("reportclassify");

            DynamicObject classifyEntry = reportclassify.addNew();
            // 填报单位方案新增时，需要添加一条 默认报告类型 的上报分类，id=1905987951427336192
            DynamicObject defaultClassify = soehrrreportclassify.loadDynamicObject(new QFilter("id", QCP.equals, 1905987951427336192L).toArray());
            classifyEntry.set("fbasedataid", defaultClassify);
        }
    }

    /**
     * 过程：事件监听
     *
     * @param args 入参
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //根据分录上的组织进行权限校验
        if (HRStringUtils.equals("save", operateKey)) {
            // Asks the HR permission service which org values the current user holds on the
            // fillunits dimension of this form; isAll means no restriction, so the check is
            // skipped.
            Long currUserId = RequestContext.get().getCurrUserId();
            DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                    "getEntityDimValue", new Object[]{currUserId, "soehrr", "soehrr_fillunitplan", "47150e89000000ac", "fillunits"});
            if (!result.isAll()) {
                Set<String> hasPermOrgs = result.getDimValueIds();
                // Dimension ids come back as strings and are parsed to Long so they can be
                // compared with the exeunit ids.
                List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
                // Every entry row contributes its exeunit id, duplicates included.
                List<Long> fillUnits = getModel().getEntryEntity("entryentity").stream().map((entry) -> {
                    return entry.getLong("exeunit.id");
                }).collect(Collectors.toList());
                // The loop stops at the first unit that is not permitted, so the error shows once
                // and the save is cancelled. For example, with permitted ids {10, 20} and rows
                // holding units 10, 30 and 20, the loop stops at 30.
                for (Long fillUnit : fillUnits) {
                    if (!ids.contains(fillUnit)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无”填报单位方案“的“保存”权限，请联系管理员。", "FillUnitPlanPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 复制数据时，方案名称需根据原名称来生成：【原名称-复制】
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // The show parameter's pkId is used to load the plan whose name seeds the copied one.
        Object pkId = baseShowParameter.getPkId();
        DynamicObject sourcePlan = fillUnitPalnQueryService.queryOne(pkId);
        // Locale.ROOT keeps formatting independent of the user's locale. For example, a source
        // name "Plan A" becomes "Plan A" followed by "-" and the localized copy word.
        String copyName = String.format(Locale.ROOT, ResManager.loadKDString("%s-复制", "FillUnitPlanPlugin_0", "sihc-soehrr-business", new Object[0]), sourcePlan.getString("name"));
        getModel().setValue("name", copyName);
        // 复制功能不允许复制上报分类
        this.getView().getFormShowParameter().setCustomParam("copy", "1");
        IDataModel model = this.getModel();
        DynamicObjectCollection reportclassify = model.getDataEntity(true).getDynamicObjectCollection("reportclassify");
        // The classification rows copied from the source are dropped, so a copy starts with none.
        reportclassify.clear();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // Only the msgnotifier field gets the close callback; other F7 fields open unchanged.
        if ("msgnotifier".equals(propertyName)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The action id msgnotifier is what closedCallBack matches to pick up the selection.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null result means the F7 closed without a selection, so the current receivers stay
            // as they are.
            if (returnData == null) {
                return;
            } else if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                // Keeps the first ten rows and removes the rest. For example, 13 selected rows
                // give needRemoveTotal 3, so the loop collects indexes 10 to 12 for removal.
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择10位接收人。", "FillUnitPlanPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
            }
            // Primary keys are cast to Long, so the F7 list must return Long keys.
            List<Long> employeeIds = returnData.stream().map(row -> ((Long) row.getPrimaryKeyValue())).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // The receivers are written to the first currently selected row of entryentity.
            DynamicObject selectedEntry = entryentity.get(selectRows[0]);
            DynamicObjectCollection msgnotifier = selectedEntry.getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = hrpiemployee.loadDynamicObjectArray(new QFilter("id", "in", employeeIds).toArray());
            // Clearing first makes the new selection replace the row's earlier receivers instead
            // of adding to them.
            msgnotifier.clear();
            Arrays.stream(employees).forEach(employee -> {
                DynamicObject entry = msgnotifier.addNew();
                entry.set("fbasedataid", employee);
            });
            // Refreshes the grid so the new receivers show without reloading the form.
            this.getView().updateView("entryentity");
        }
    }
}
