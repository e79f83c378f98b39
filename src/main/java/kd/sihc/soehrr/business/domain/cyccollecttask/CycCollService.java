/*
 * Supports the cyclical collection plan form for soehrr_cyccollecttask: report rows, filling
 * units, distribution dates, enable state and the message page. Distribution dates are kept in the
 * header as fields prefixed per period type. initDistributeDateEntry builds one date row per
 * period type found in the report rows, filled from those header fields. Rows can be edited
 * directly or through the batch form, opened by openBatchSetDateEntry and applied by
 * batchSetDateHandler. setShowEntryToDisDate copies the rows back into the header before saving.
 * Each period type maps through CycleCollectTaskEnum to one of the DATE_HANDLERS, which supplies
 * default and formatted date texts.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.MonthDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.QuarterDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.YearDateHandler;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * 周期采集方案服务：报表分录、填报单位、分发日期、启用状态和消息配置。
 * 分发日期按报表的期间类型设置，每种期间类型一行；保存时写入方案表头以期间类型为前缀的字段。
 */
public class CycCollService {

    /**
     * Resource project passed to ResManager for localized messages.
     */
    private static final String PROJECT = "sihc-soehrr-business";

    private static final String CYC_TASK = "soehrr_cyccollecttask";

    /**
     * The report row entry of the plan.
     */
    private static final String TASK_FILL_OBJS = "taskfillobjs";

    /**
     * Filling-unit field on each report row.
     */
    private static final String FILL_UNITS = "fillunits";

    /** 分发日期分录及其期间类型 */
    private static final String DIS_DATE_ENTRY = "disdateentry";

    /**
     * Period type field on each distribution date row.
     */
    private static final String DIS_PERIOD_TYPE = "disperiodtype";

    /** 分发日期分录的字段，也是表头分发日期字段去掉期间类型前缀后的名称 */
    private static final String[] DATE_FIELDS = {"startdateval", "enddateval", "datastarttimeval", "dataendtimeval"};

    /** 批量设置分发日期页面 */
    private static final String BATCH_DATE_FORM = "soehrr_cycbatchsetdate";

    /**
     * Message form opened after enabling.
     */
    private static final String MSG_SEND_FORM = "soehrr_msgsendview_inh";

    private static final HRBaseServiceHelper CYC_TASK_HELPER = new HRBaseServiceHelper(CYC_TASK);

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    private static final HRBaseServiceHelper PERIOD_TYPE_HELPER = new HRBaseServiceHelper("soebs_periodtype");

    /**
     * One handler per supported period type; getHandler returns the first whose type matches, or
     * null.
     */
    private static final List<AbstractDateHandler> DATE_HANDLERS = Arrays.asList(new MonthDateHandler(),
            new QuarterDateHandler(), new YearDateHandler());

    /**
     * Shared collect-task form logic, used for filling units, report rows and report category
     * changes.
     */
    private final CollectTaskFormService collectTaskFormService = ServiceFactory.getService(CollectTaskFormService.class);

    public DynamicObject queryOne(long id) {
        // Loads only the name, modifytime and enable fields.
        return CYC_TASK_HELPER.queryOne("name,modifytime,enable", Long.valueOf(id));
    }

    public DynamicObject queryOne(String selectProps, Long id) {
        return CYC_TASK_HELPER.queryOne(selectProps, id);
    }

    public DynamicObject loadSingle(long id) {
        return CYC_TASK_HELPER.loadSingle(id);
    }

    /**
     * 期间类型的分发日期处理，不支持的期间类型返回 null
     */
    public AbstractDateHandler getHandlerByPeriodTypeId(long periodTypeId) {
        DynamicObject periodType = PERIOD_TYPE_HELPER.loadSingle(periodTypeId);
        // A missing period type record gives null, and so does a number that matches no handler's
        // type.
        return periodType == null ? null : getHandler(CycleCollectTaskEnum.getByPeriodTypeNumber(periodType.getString("number")));
    }

    private AbstractDateHandler getHandler(CycleCollectTaskEnum type) {
        return DATE_HANDLERS.stream().filter(handler -> handler.getType() == type).findFirst().orElse(null);
    }

    /**
     * 按报表分录的期间类型重建分发日期分录：每种期间类型一行，取表头已保存的分发日期，数据日期默认整个期间
     */
    public void initDistributeDateEntry(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject cycTask = model.getDataEntity(true);
        // The EnumMap iterates in enum declaration order, so date rows follow that order, not the
        // order of report rows. putIfAbsent keeps the first period type object seen for each type.
        Map<CycleCollectTaskEnum, DynamicObject> periodTypes = new EnumMap<>(CycleCollectTaskEnum.class);
        for (DynamicObject row : cycTask.getDynamicObjectCollection(TASK_FILL_OBJS)) {
            DynamicObject periodType = row.getDynamicObject("periodtype");
            CycleCollectTaskEnum type = periodType == null ? null
                    : CycleCollectTaskEnum.getByPeriodTypeNumber(periodType.getString("number"));
            if (type != null) {
                periodTypes.putIfAbsent(type, periodType);
            }
        }
        model.beginInit();
        // Existing date rows are dropped first, so types no longer used by any report row
        // disappear.
        model.deleteEntryData(DIS_DATE_ENTRY);
        for (Map.Entry<CycleCollectTaskEnum, DynamicObject> entry : periodTypes.entrySet()) {
            String prefix = entry.getKey().getFieldPrefix();
            AbstractDateHandler handler = getHandler(entry.getKey());
            int row = model.createNewEntryRow(DIS_DATE_ENTRY);
            model.setValue(DIS_PERIOD_TYPE, entry.getValue().getPkValue(), row);
            // Header fields are read as prefix plus entry field name, the same pairing that
            // setShowEntryToDisDate writes.
            model.setValue("startdateval", cycTask.getString(prefix + "startdateval"), row);
            model.setValue("enddateval", cycTask.getString(prefix + "enddateval"), row);
            String dataStart = cycTask.getString(prefix + "datastarttimeval");
            String dataEnd = cycTask.getString(prefix + "dataendtimeval");
            // An empty saved data date falls back to the handler text. For the monthly handler,
            // start becomes its first label plus "1日" and end becomes that same label plus "末".
            model.setValue("datastarttimeval", HRStringUtils.isEmpty(dataStart) ? handler.dataStartText() : dataStart, row);
            model.setValue("dataendtimeval", HRStringUtils.isEmpty(dataEnd) ? handler.dataEndText() : dataEnd, row);
        }
        model.endInit();
        view.updateView(DIS_DATE_ENTRY);
    }

    /**
     * 保存前把分发日期分录写入表头以期间类型为前缀的分发日期字段
     */
    public void setShowEntryToDisDate(DynamicObject cycTask) {
        // Rows with no period type, or an unmapped one, are skipped; each mapped row writes all
        // four DATE_FIELDS.
        for (DynamicObject row : cycTask.getDynamicObjectCollection(DIS_DATE_ENTRY)) {
            DynamicObject periodType = row.getDynamicObject(DIS_PERIOD_TYPE);
            CycleCollectTaskEnum type = periodType == null ? null
                    : CycleCollectTaskEnum.getByPeriodTypeNumber(periodType.getString("number"));
            if (type != null) {
                for (String field : DATE_FIELDS) {
                    cycTask.set(type.getFieldPrefix() + field, row.get(field));
                }
            }
        }
    }

    /**
     * 已保存的方案显示分发日期；已保存且未启用的方案可启用
     */
    public void showDisAndEnable(IFormView view) {
        DynamicObject cycTask = view.getModel().getDataEntity();
        // An id of 0 means the plan has not been saved yet.
        boolean saved = cycTask.getLong("id") != 0L;
        view.setVisible(saved, "distributedateflex");
        // An enable value of "1" means the plan is already enabled, which hides the enable button.
        view.setVisible(saved && !"1".equals(cycTask.getString("enable")), "bar_enable");
    }

    /**
     * 批量设置所选报表分录的填报单位
     */
    public void openBatchSetHrOrg(IFormPlugin plugin, IFormView view) {
        collectTaskFormService.openReportUnit(plugin, view);
    }

    /**
     * 批量设置的填报单位写入所选报表分录
     */
    @SuppressWarnings("unchecked")
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        // Expects a map whose "fillorg" collection holds each unit under "fbasedataid"; null or
        // empty data does nothing.
        Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
        DynamicObjectCollection fillOrgs = data == null ? null : (DynamicObjectCollection) data.get("fillorg");
        if (fillOrgs == null || fillOrgs.isEmpty()) {
            return;
        }
        List<DynamicObject> units = fillOrgs.stream().map(org -> org.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());
        EntryGrid entryGrid = view.getControl(TASK_FILL_OBJS);
        // The same unit list replaces the units on every selected report row.
        for (int row : entryGrid.getSelectRows()) {
            view.getModel().setValue(FILL_UNITS, units, row);
        }
        view.updateView(TASK_FILL_OBJS);
    }

    public int[] getDateTabSelectRows(IFormView view) {
        EntryGrid entryGrid = view.getControl(DIS_DATE_ENTRY);
        return entryGrid.getSelectRows();
    }

    /**
     * 批量设置所选分发日期：所选行须为同一期间类型，按该期间类型给出月份和日
     */
    public void openBatchSetDateEntry(IFormPlugin plugin, IFormView view) {
        // A row without a period type adds null. Only exactly one distinct non-null id passes:
        // selecting no rows, or a monthly and a quarterly row together, shows the tip.
        Set<Long> periodTypeIds = new LinkedHashSet<>(4);
        for (int row : getDateTabSelectRows(view)) {
            DynamicObject periodType = (DynamicObject) view.getModel().getValue(DIS_PERIOD_TYPE, row);
            periodTypeIds.add(periodType == null ? null : (Long) periodType.getPkValue());
        }
        if (periodTypeIds.size() != 1 || periodTypeIds.contains(null)) {
            view.showTipNotification(ResManager.loadKDString("请选择相同期间类型的数据。", "CycCollService_0", PROJECT));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BATCH_DATE_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("批量设置分发日期", "CycCollService_1", PROJECT));
        // The single period type id is passed to the batch form; the plugin gets the close event
        // under the action id "batchsettingdate".
        showParameter.setCustomParam("periodtype", periodTypeIds.iterator().next());
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "batchsettingdate"));
        view.showForm(showParameter);
    }

    /**
     * 批量设置返回的起止月份和日写入所选分发日期行
     */
    @SuppressWarnings("unchecked")
    public void batchSetDateHandler(ClosedCallBackEvent evt, IFormView view) {
        // Expects integer startmonth, startday, endmonth and endday; each month is a 1-based index
        // into the handler's month labels.
        Map<String, Integer> data = (Map<String, Integer>) evt.getReturnData();
        if (data == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (int row : getDateTabSelectRows(view)) {
            DynamicObject periodType = (DynamicObject) model.getValue(DIS_PERIOD_TYPE, row);
            // The handler is looked up again for each row by loading that row's period type.
            AbstractDateHandler handler = getHandlerByPeriodTypeId((Long) periodType.getPkValue());
            model.setValue("startdateval", handler.dateText(data.get("startmonth"), data.get("startday")), row);
            model.setValue("enddateval", handler.dateText(data.get("endmonth"), data.get("endday")), row);
        }
        view.updateView(DIS_DATE_ENTRY);
    }

    /**
     * 启用后配置并发送消息
     */
    public void openMsgShowForm(IFormView view) {
        Object id = view.getModel().getDataEntity().getPkValue();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(MSG_SEND_FORM);
        // The page id combines the form, plan id, session id and "enable", so it is the same each
        // time for the same plan and session.
        showParameter.setPageId(MSG_SEND_FORM + id + RequestContext.get().getGlobalSessionId() + "enable");
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("parameteroptype", "enable");
        view.showForm(showParameter);
    }

    /**
     * 切换报表分类：没有报表分录时直接带出新分类的默认报表，否则先确认；选择“否”恢复原分类时不再处理
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Shared confirmation logic; when the new category is accepted, its default report
        // templates are added.
        collectTaskFormService.confirmReportClassifyChange(args, view, plugin, newClass -> setDefaultRptTpl(newClass, view));
    }

    /**
     * 报表分类的默认报表：已审核、可用且有期间类型的报表模板，按编码排序带入报表分录
     */
    public void setDefaultRptTpl(DynamicObject reportClassify, IFormView view) {
        if (reportClassify == null) {
            return;
        }
        // Only templates of this category with status "C", enable "1" and a period type are added,
        // ordered by number.
        addReportRows(view, RPT_TPL_HELPER.query("id,periodtype", new QFilter[] {
            new QFilter("reportclassify", QCP.equals, reportClassify.getPkValue()), new QFilter("status", QCP.equals, "C"),
            new QFilter("enable", QCP.equals, "1"), QFilter.isNotNull("periodtype")}, "number asc"));
    }

    /**
     * 新增报表选择的报表模板加入报表分录
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // The selected keys are queried again to get their period types; rows are added in number
        // order, not selection order.
        addReportRows(view, RPT_TPL_HELPER.query("id,periodtype",
                new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues()).toArray(), "number asc"));
    }

    private void addReportRows(IFormView view, DynamicObject[] rptTpls) {
        // The entity name tells the shared logic which kind of plan it is filling.
        collectTaskFormService.addReportRows(view, rptTpls, CYC_TASK);
    }

    /**
     * 报表行使用这些报表模板的已启用方案
     */
    public DynamicObject[] queryEnableByRptTplIds(List<Long> rptTplIds) {
        // Matches enabled plans whose report rows reference any of the given template ids.
        return CYC_TASK_HELPER.loadDynamicObjectArray(new QFilter("enable", "=", "1"),
            new QFilter("taskfillobjs.rpttpl", "in", rptTplIds));
    }
}
