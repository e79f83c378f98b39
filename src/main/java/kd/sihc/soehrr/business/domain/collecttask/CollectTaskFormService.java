/*
 * Supports the collect task edit, issue and batch-setting forms: it sets defaults, builds the
 * report rows of TASK_FILL_OBJS from report templates, and fills each row's fill units from admin
 * orgs under the issuing unit that the user may use. Adding reports, batch settings and taskConfig
 * end in filterFillUnit, which rolls all rows' units into EXE_UNITS. F7 and batch forms open with
 * a close callback id, and the handlers here write the returned data into the current or selected
 * rows. Classify and issuing-unit changes ask for confirmation when rows exist, and they skip one
 * change event while the page cache holds CANCEL under FLAG.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 数据采集任务表单服务：编辑页、下发页和批量设置页共用的默认值、报表分录、填报单位、日期和校验
 */
public class CollectTaskFormService implements CollectTaskConstants {

    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String PROJECT = "sihc-soehrr-business";

    /**
     * The helpers are static, so all instances share them, and each is bound to one entity.
     */
    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper(ADMIN_ORG);

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper(RPT_TPL);

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper(FILL_TASK);

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * 新增时初始化任务下达组织和下达单位：当前用户的首个人力业务组织，有权的行政组织中层级最高的一个
     */
    public void initBelowOrg(IFormView view) {
        IDataModel model = view.getModel();
        // When the user has no HR business unit, org is left empty.
        DynamicObject hrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
        if (hrBu != null) {
            model.setValue("org", hrBu.getPkValue());
        }
        AuthorizedOrgResult adminOrgs = ServiceFactory.getService(CollectTaskApplicationService.class)
                .getUserAdminOrgs(COLLECT_TASK, "disunit");
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        // Without full permission, only the orgs the user holds for disunit on COLLECT_TASK are
        // searched.
        if (!adminOrgs.isHasAllOrgPerm()) {
            filters.add(new QFilter("id", QCP.in, adminOrgs.getHasPermOrgs()));
        }
        // When no org matches, disunit stays empty.
        DynamicObject[] orgs = ADMIN_ORG_HELPER.query("id,sortcode", filters.toArray(new QFilter[0]), "sortcode asc");
        if (orgs.length > 0) {
            model.setValue("disunit", orgs[0].getPkValue());
        }
    }

    /**
     * 当前用户主任职的公司（行政组织），没有主任职时返回 null
     */
    public DynamicObject getCompanyByCurrentUserId() {
        // Matches the current user's primary assignment; the object returned holds only the
        // company property.
        return EMP_POS_ORG_REL_HELPER.queryOne("company", new QFilter[] {
            new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId()),
            new QFilter("isprimary", QCP.equals, Boolean.TRUE)});
    }

    /**
     * 编辑暂存的任务时，已过去的开始时间改为当前时间
     */
    public void setDate(IDataModel model) {
        Date startTime = (Date) model.getValue("starttime");
        // Only a past start time is changed; an empty or future one is kept.
        if (startTime != null && startTime.before(HRDateTimeUtils.getNowDate())) {
            model.setValue("starttime", new Date());
        }
    }

    /**
     * 结束时间不能早于开始时间
     */
    public void endTimeHandler(IFormView view) {
        Date startTime = (Date) view.getModel().getValue("starttime");
        DateTimeEdit endTime = view.getControl("endtime");
        // Without a start time, the earliest end that can be picked is now.
        endTime.setMinDate(startTime == null ? HRDateTimeUtils.getNowDate() : startTime);
    }

    /**
     * 周期报表才有所属期间
     */
    public void setFieldVisable(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        // The field is also hidden when no classify is chosen.
        view.setVisible(reportClassify != null && reportClassify.getBoolean("iscycrpt"), "belongperiod");
    }

    /**
     * 年度下拉项：前两年到下一年，默认当前年
     */
    public void setYearComboItems(IFormView view) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<ComboItem> items = new ArrayList<>(4);
        // For current year Y the items are Y-2, Y-1, Y and Y+1, each with the year text as both
        // caption and value.
        for (int item = year - 2; item <= year + 1; item++) {
            items.add(new ComboItem(new LocaleString(String.valueOf(item)), String.valueOf(item)));
        }
        ComboEdit yearEdit = view.getControl("year");
        yearEdit.setComboItems(items);
        // An existing year is kept, so reopening a saved task does not reset it.
        if (HRStringUtils.isEmpty((String) view.getModel().getValue("year"))) {
            view.getModel().setValue("year", String.valueOf(year));
        }
    }

    /**
     * 填报单位F7：下达单位所管理的、当前用户有权的行政组织
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent evt, IFormPlugin plugin, IFormView view) {
        // Uses the collect task entity for the permission lookup.
        setFillUnitsShowParameter(evt, plugin, view, COLLECT_TASK);
    }

    /**
     * 填报单位F7：按实体的填报单位数据权限过滤
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent evt, IFormPlugin plugin, IFormView view, String entityId) {
        DynamicObject disUnit = (DynamicObject) view.getModel().getValue("disunit");
        // Without an issuing unit there is no subtree to list, so the F7 is cancelled.
        if (disUnit == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择下达单位。", "CollectTaskFormService_0", PROJECT));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The filters are added to those already on the list form, so earlier conditions still
        // apply.
        showParameter.getListFilterParameter().getQFilters().addAll(managedUnitFilters(disUnit, entityId));
        showParameter.getListFilterParameter().setOrderBy("sortcode asc");
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskFormService_1", PROJECT));
        // The chosen units return to the plugin under the callback id FILL_UNITS.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, FILL_UNITS));
    }

    /**
     * 下达单位下级的当前版本行政组织，且在当前用户填报单位的数据权限内
     */
    private List<QFilter> managedUnitFilters(DynamicObject disUnit, String entityNumber) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        // The sortcode prefix match picks the unit and everything below it: prefix "01" matches
        // "01", "0103" and "010305". The next filter then drops the unit itself.
        filters.add(new QFilter("sortcode", QCP.like, disUnit.getString("sortcode") + "%"));
        filters.add(new QFilter("id", QCP.not_equals, disUnit.getPkValue()));
        // Asks the hrcs permission service for the user's FILL_UNITS dimension values on the given
        // entity; the result decides whether an id filter is added.
        DimValueResult fillUnitPerm = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValue", new Object[] {RequestContext.get().getCurrUserId(),
                        "soehrr", entityNumber, PERM_ITEM_ID, FILL_UNITS});
        if (!fillUnitPerm.isAll()) {
            // Dimension values come back as strings and are parsed to Long, so a non-numeric value
            // throws NumberFormatException.
            filters.add(new QFilter("id", QCP.in,
                    fillUnitPerm.getDimValueIds().stream().map(Long::parseLong).collect(Collectors.toList())));
        }
        return filters;
    }

    /**
     * 新增报表：选择报表分类下已审核、可用且尚未添加的报表模板
     */
    public void openAddReportF7(IFormPlugin plugin, IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(RPT_TPL, true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.addAll(Arrays.asList(rptTplFilters(reportClassify)));
        // Templates already on a row are excluded, so the same report cannot be picked twice.
        Set<Object> added = addedRptTpls(view.getModel());
        if (!added.isEmpty()) {
            filters.add(new QFilter("id", QCP.not_in, added));
        }
        showParameter.setCaption(ResManager.loadKDString("选择报表", "CollectTaskFormService_2", PROJECT));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "addreport"));
        view.showForm(showParameter);
    }

    private QFilter[] rptTplFilters(DynamicObject reportClassify) {
        // Both the F7 and fillTaskSetting use these filters, so they offer the same templates;
        // reportClassify must not be null.
        return new QFilter[] {new QFilter("reportclassify", QCP.equals, reportClassify.getPkValue()),
            new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1")};
    }

    private Set<Object> addedRptTpls(IDataModel model) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject row : model.getEntryEntity(TASK_FILL_OBJS)) {
            // Rows without a template are skipped.
            if (row.getDynamicObject("rpttpl") != null) {
                ids.add(row.getDynamicObject("rpttpl").getPkValue());
            }
        }
        return ids;
    }

    /**
     * 选择的报表模板加入报表分录，填报单位取下达单位配置的执行单位
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        // A dialog closed with no selection changes nothing.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Loads only id and periodtype, the two values addReportRows reads.
        addReportRows(view, RPT_TPL_HELPER.query("id,periodtype",
                new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues()).toArray()));
    }

    /**
     * 报表分类下的全部报表带入报表分录
     */
    public void fillTaskSetting(DynamicObject reportClassify, IFormView view) {
        if (reportClassify != null) {
            // A null classify adds nothing; templates are added in number order.
            addReportRows(view, RPT_TPL_HELPER.query("id,periodtype", rptTplFilters(reportClassify), "number asc"));
        }
    }

    private void addReportRows(IFormView view, DynamicObject[] rptTpls) {
        addReportRows(view, rptTpls, COLLECT_TASK);
        // After rows are added, the execution units are recomputed from the fill units of all
        // rows.
        filterFillUnit(view.getModel());
    }

    /**
     * 未添加过的报表各加一行，带出期间类型，填报单位取分发单位配置的执行单位（entityNumber 为单据的实体）
     */
    public void addReportRows(IFormView view, DynamicObject[] rptTpls, String entityNumber) {
        IDataModel model = view.getModel();
        // The execution units are loaded once, and the same list is set on every new row.
        List<DynamicObject> exeUnits = getConfigExeUnit(view, entityNumber);
        Set<Object> added = addedRptTpls(model);
        model.beginInit();
        for (DynamicObject rptTpl : rptTpls) {
            // Set.add returns false for an id already present, which skips both templates already
            // in the grid and repeats within rptTpls.
            if (!added.add(rptTpl.getPkValue())) {
                continue;
            }
            int row = model.createNewEntryRow(TASK_FILL_OBJS);
            model.setValue("rpttpl", rptTpl.getPkValue(), row);
            // A zero periodtype leaves the row's field empty.
            if (rptTpl.getLong("periodtype") != 0L) {
                model.setValue("periodtype", rptTpl.getLong("periodtype"), row);
            }
            model.setValue(FILL_UNITS, exeUnits, row);
        }
        // updateView then refreshes the grid with the new rows.
        model.endInit();
        view.updateView(TASK_FILL_OBJS);
    }

    /**
     * 下达单位配置的执行单位：其下级中有权的行政组织
     */
    public List<DynamicObject> getCofigExeUnit(IFormView view) {
        return getConfigExeUnit(view, COLLECT_TASK);
    }

    /**
     * 下达单位配置的执行单位：其下级中按实体的填报单位数据权限有权的行政组织，无下达单位时为空
     */
    public List<DynamicObject> getConfigExeUnit(IFormView view, String entityNumber) {
        DynamicObject disUnit = (DynamicObject) view.getModel().getValue("disunit");
        if (disUnit == null) {
            // With no issuing unit the result is an empty, modifiable list.
            return new ArrayList<>(0);
        }
        // Uses the same filters as the fill-unit F7, so rows start with every unit the user could
        // pick there; the list from Arrays.asList is fixed-size.
        return Arrays.asList(ADMIN_ORG_HELPER.query("id,sortcode",
                managedUnitFilters(disUnit, entityNumber).toArray(new QFilter[0]), "sortcode asc"));
    }

    /**
     * F7选择的填报单位写入当前报表分录
     */
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        // A null return is ignored; an empty selection writes an empty list and so clears the
        // current row's units.
        if (selectedRows == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue(FILL_UNITS, Arrays.asList(selectedRows.getPrimaryKeyValues()),
                model.getEntryCurrentRowIndex(TASK_FILL_OBJS));
    }

    /**
     * 汇总各报表分录的填报单位到执行单位，返回全部填报单位id
     */
    public Set<Long> filterFillUnit(IDataModel model) {
        Set<Long> fillUnitIds = new LinkedHashSet<>(16);
        for (DynamicObject row : model.getEntryEntity(TASK_FILL_OBJS)) {
            for (DynamicObject fillUnit : row.getDynamicObjectCollection(FILL_UNITS)) {
                // Ids come from fbasedataid_id of each multi-basedata item; the LinkedHashSet
                // drops repeats and keeps first-seen order, so rows with units {10, 20} and {20,
                // 30} give [10, 20, 30].
                fillUnitIds.add(fillUnit.getLong("fbasedataid_id"));
            }
        }
        // The total replaces EXE_UNITS each time, so a unit removed from every row also leaves the
        // execution units.
        model.setValue(EXE_UNITS, new ArrayList<>(fillUnitIds));
        return fillUnitIds;
    }

    public FieldTip getFieldTip(String msg, String fieldKey, boolean success) {
        // Success gives an Info tip with empty text; failure gives an Error tip carrying msg; both
        // are of type notNull.
        return success ? new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.notNull, fieldKey, "")
                : new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldKey, msg);
    }

    /**
     * 批量设置所选报表分录：同一期间类型时可设置所属期间和数据日期
     */
    public void openBatchSetting(IFormPlugin plugin, IFormView view) {
        Set<Object> periodTypes = new HashSet<>(4);
        for (int row : selectRows(view)) {
            DynamicObject periodType = (DynamicObject) view.getModel().getValue("periodtype", row);
            periodTypes.add(periodType == null ? null : periodType.getPkValue());
        }
        // Rows with types A and A give true; A and none give {A, null} and false; only empty rows,
        // or no selection, give false.
        boolean samePeriod = periodTypes.size() == 1 && !periodTypes.contains(null);
        FormShowParameter showParameter = batchSettingParameter(plugin, view, "batchsetting");
        showParameter.setCustomParam("samePeriod", String.valueOf(samePeriod));
        if (samePeriod) {
            // Passes the primary key of the one shared period type.
            showParameter.setCustomParam("periodtype", periodTypes.iterator().next());
        }
        view.showForm(showParameter);
    }

    /**
     * 下发页批量设置报表的填报单位，期间和数据日期沿用填报任务
     */
    public void openReportUnit(IFormPlugin plugin, IFormView view) {
        FormShowParameter showParameter = batchSettingParameter(plugin, view, "reportUnit");
        // Always false, and no periodtype parameter is set.
        showParameter.setCustomParam("samePeriod", "false");
        view.showForm(showParameter);
    }

    private FormShowParameter batchSettingParameter(IFormPlugin plugin, IFormView view, String actionId) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BATCH_SETTING_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("批量设置", "CollectTaskFormService_3", PROJECT));
        // Both batch flows pass whether the classify is periodic and the task year, and both
        // return under actionId.
        showParameter.setCustomParam("iscycrpt",
                Boolean.valueOf(reportClassify != null && reportClassify.getBoolean("iscycrpt")));
        showParameter.setCustomParam("year", view.getModel().getValue("year"));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return showParameter;
    }

    private int[] selectRows(IFormView view) {
        EntryGrid entryGrid = view.getControl(TASK_FILL_OBJS);
        // Returns the grid's selected row indexes; with nothing selected, no row is changed.
        return entryGrid.getSelectRows();
    }

    /**
     * 批量设置的结果写入所选报表分录
     */
    public void batchTaskSettingCallBackHandler(ClosedCallBackEvent evt, IFormView view) {
        applyBatchSetting(evt, view, true);
    }

    /**
     * 下发页批量设置的填报单位写入所选报表分录
     */
    public void batchReportUnitSettingHandler(ClosedCallBackEvent evt, IFormView view) {
        applyBatchSetting(evt, view, false);
    }

    @SuppressWarnings("unchecked")
    private void applyBatchSetting(ClosedCallBackEvent evt, IFormView view, boolean withPeriod) {
        Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
        if (data == null) {
            return;
        }
        IDataModel model = view.getModel();
        // fillorg comes back as a multi-basedata collection; the fbasedataid of each item is the
        // org set as fill unit.
        DynamicObjectCollection fillOrgs = (DynamicObjectCollection) data.get("fillorg");
        List<DynamicObject> units = fillOrgs == null ? new ArrayList<>(0)
                : fillOrgs.stream().map(org -> org.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        model.beginInit();
        for (int row : selectRows(view)) {
            // An empty unit choice leaves each row's units as they were.
            if (!units.isEmpty()) {
                model.setValue(FILL_UNITS, units, row);
            }
            // Period fields are applied only in the task edit flow, and each one only when the
            // batch form returned a value for it.
            for (String field : withPeriod ? new String[] {"belongperiod", "datastarttime", "dataendtime"} : new String[0]) {
                if (data.get(field) != null) {
                    model.setValue(field, data.get(field), row);
                }
            }
        }
        model.endInit();
        // Recomputed after the loop so the execution units match the new fill units.
        filterFillUnit(model);
        view.updateView(TASK_FILL_OBJS);
    }

    /**
     * 数据开始日期晚于数据截止日期时，清空刚修改的日期
     */
    public void modifyTime(String fieldName, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        Date startTime = (Date) model.getValue("datastarttime", rowIndex);
        Date endTime = (Date) model.getValue("dataendtime", rowIndex);
        // Only the field just edited is cleared, so the other date stays; equal dates pass.
        if (startTime != null && endTime != null && startTime.after(endTime)) {
            view.showTipNotification(ResManager.loadKDString("数据截止日期不能早于数据开始日期。", "CollectTaskFormService_4", PROJECT));
            model.setValue(fieldName, null, rowIndex);
        }
    }

    /**
     * 切换报表分类：没有报表分录时直接带出新分类的报表，否则先确认；选择“否”恢复原分类时不再处理
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Visibility is updated before any confirmation, so it follows the new classify at once.
        setFieldVisable(view);
        confirmReportClassifyChange(args, view, plugin, newClass -> fillTaskSetting(newClass, view));
    }

    /**
     * 切换报表分类：没有报表分录时直接用 filler 带出新分类的报表，否则先确认（回调 changeReportClass，原分类存于
     * 页面缓存 oldClass）；选择“否”恢复原分类时不再处理
     */
    public void confirmReportClassifyChange(PropertyChangedArgs args, IFormView view, IFormPlugin plugin,
            Consumer<DynamicObject> filler) {
        IPageCache pageCache = view.getPageCache();
        // The CANCEL mark is removed as soon as it is read, so only one change event is skipped.
        if (CANCEL.equals(pageCache.get(FLAG))) {
            pageCache.remove(FLAG);
            return;
        }
        // Only the first entry of the change set is read.
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject oldClass = (DynamicObject) changeData.getOldValue();
        // With no old value or no rows nothing would be lost, so filler runs at once with the new
        // value, which may be null.
        if (oldClass == null || view.getModel().getEntryRowCount(TASK_FILL_OBJS) == 0) {
            filler.accept((DynamicObject) changeData.getNewValue());
            return;
        }
        pageCache.put("oldClass", String.valueOf(oldClass.getPkValue()));
        view.showConfirm(ResManager.loadKDString("切换报表分类将清空已添加的报表，是否继续？", "CollectTaskFormService_5", PROJECT),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeReportClass", plugin));
    }

    /**
     * 切换下达单位：已有报表分录时确认是否按新下达单位重置填报单位；选择“否”恢复原单位时不再处理
     */
    public void disUnitChangeHanlder(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IPageCache pageCache = view.getPageCache();
        if (CANCEL.equals(pageCache.get(FLAG))) {
            pageCache.remove(FLAG);
            return;
        }
        DynamicObject oldUnit = (DynamicObject) args.getChangeSet()[0].getOldValue();
        // Without an old unit or without rows there are no fill units to reset, so no confirmation
        // is shown.
        if (oldUnit == null || view.getModel().getEntryRowCount(TASK_FILL_OBJS) == 0) {
            return;
        }
        pageCache.put("oldUnit", String.valueOf(oldUnit.getPkValue()));
        view.showConfirm(ResManager.loadKDString("切换下达单位将重新设置填报单位，是否继续？", "CollectTaskFormService_6", PROJECT),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeDisUnit", plugin));
    }

    /**
     * 所属期间变化：按年度带出数据开始、截止日期
     */
    public void belongPeriodChangeHandler(PropertyChangedArgs args, int rowIndex, IFormView view) {
        DynamicObject period = (DynamicObject) args.getChangeSet()[0].getNewValue();
        // Clearing the period leaves the row's dates as they were.
        if (period != null) {
            setPeriodDates(view.getModel(), rowIndex, period);
        }
    }

    /**
     * 年度变化：重算各报表分录的数据日期
     */
    public void yearChangeHandler(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(TASK_FILL_OBJS);
        // Rows without a period keep their dates.
        for (int row = 0; row < rows.size(); row++) {
            DynamicObject period = rows.get(row).getDynamicObject("belongperiod");
            if (period != null) {
                setPeriodDates(model, row, period);
            }
        }
    }

    private void setPeriodDates(IDataModel model, int row, DynamicObject period) {
        String year = (String) model.getValue("year");
        if (HRStringUtils.isEmpty(year)) {
            // An empty year falls back to the current year.
            year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }
        // Month and day come from the period and only the year is replaced, so a period end of Feb
        // 28 moved into a leap year becomes Feb 29. The formatted dates must begin with a
        // four-character year, because the year text plus the rest after four characters must read
        // as yyyy-MM-dd, or getParseDate gives null.
        String endDate = checkLeapMonth(DateUtils.getDate(period.getDate("enddate")), year);
        model.beginInit();
        model.setValue("datastarttime", getParseDate(year + DateUtils.getDate(period.getDate("startdate")).substring(4)), row);
        model.setValue("dataendtime", getParseDate(year + endDate.substring(4)), row);
        model.endInit();
    }

    /**
     * 结束时间早于开始时间时清空
     */
    public void endTimeChangeHandler(PropertyChangedArgs args, IFormView view) {
        Date endTime = (Date) args.getChangeSet()[0].getNewValue();
        Date startTime = (Date) view.getModel().getValue("starttime");
        // Equal times pass; only an earlier end is cleared.
        if (endTime != null && startTime != null && endTime.before(startTime)) {
            view.showTipNotification(ResManager.loadKDString("结束时间不能早于开始时间。", "CollectTaskFormService_7", PROJECT));
            view.getModel().setValue("endtime", null);
        }
    }

    /**
     * 解析 yyyy-MM-dd 日期，格式不符时返回 null
     */
    public Date getParseDate(String date) {
        // A new formatter is made on each call, so the non-thread-safe SimpleDateFormat is never
        // shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects days that do not exist, so Feb 29 in a common year gives null
        // instead of rolling into March.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 2月末的日期换到目标年度的2月末（闰年29日，平年28日）
     */
    public String checkLeapMonth(String date, String year) {
        // Any date not ending in -02-28 or -02-29 comes back unchanged; since && binds tighter
        // than ||, a null date also comes back as is.
        if (date == null || !date.endsWith("-02-28") && !date.endsWith("-02-29")) {
            return date;
        }
        // year must be numeric, or parseInt throws; the result carries the target year, for
        // example Feb 29 moved into a common year gives Feb 28.
        return year + (Year.of(Integer.parseInt(year)).isLeap() ? "-02-29" : "-02-28");
    }

    /**
     * 下发页：报表分类、下达单位（填报任务的填报单位）和年度沿用原任务
     */
    public void setTaskIssueValue(IDataModel model, DynamicObject collectTask, DynamicObject fillTask) {
        model.beginInit();
        model.setValue("reportclassify", collectTask.getDynamicObject("reportclassify"));
        model.setValue("disunit", fillTask.getDynamicObject("exeunit"));
        model.setValue("year", collectTask.getString("year"));
        model.setValue("tasksource", 1);
        model.endInit();
    }

    /**
     * 可选的最早日期：今天，原任务开始时间更晚时取原任务开始时间
     */
    public Date getMinDate(Date startDate, String type) {
        Date today = HRDateTimeUtils.getNowDate();
        // Only the "start" type can return a later start date; any other type, or a past or null
        // start, returns today.
        return "start".equals(type) && startDate != null && startDate.after(today) ? startDate : today;
    }

    /**
     * 下发的任务带上原采集任务的附件
     */
    public void bindParentAttachment(IFormView view, DynamicObject fillTask) {
        // Attachments are read from the collect task whose id is the fill task's solution value,
        // then uploaded to the current form's id.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(COLLECT_TASK,
                fillTask.getLong("solution"), ATTACHMENT_PANEL);
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(COLLECT_TASK, view.getModel().getValue("id"), ATTACHMENT_PANEL, attachments);
        }
    }

    /**
     * 下发的任务：名称沿用填报任务，截止时间为填报任务的截止时间
     */
    public void setHatchSolutionValue(DynamicObject fillTask, IFormView view, Date startDate) {
        IDataModel model = view.getModel();
        model.setValue("name", fillTask.get("name"));
        // A past or null start leaves the current start time.
        if (startDate != null && startDate.after(new Date())) {
            model.setValue("starttime", startDate);
        }
        model.setValue("endtime", fillTask.getDate("endtime"));
    }

    /**
     * 下发的任务：报表分录取填报任务的报表及其期间、数据日期，填报单位取新下达单位配置的执行单位；周期报表显示所属期间
     */
    public void taskConfig(Long fillTaskId, IFormView view) {
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        IDataModel model = view.getModel();
        // Units are resolved once from the current disunit, so the issuing unit must already be
        // set, as setTaskIssueValue does.
        List<DynamicObject> exeUnits = getCofigExeUnit(view);
        // Existing rows are dropped, so the grid mirrors the fill task's sheet entries one to one.
        model.deleteEntryData(TASK_FILL_OBJS);
        model.beginInit();
        for (DynamicObject sheet : fillTask.getDynamicObjectCollection(SHEET_ENTRY)) {
            int row = model.createNewEntryRow(TASK_FILL_OBJS);
            // Each SHEET_FIELDS value is copied by name, so those names must exist on both
            // entries.
            for (String field : SHEET_FIELDS) {
                model.setValue(field, sheet.get(field), row);
            }
            model.setValue(FILL_UNITS, exeUnits, row);
        }
        model.endInit();
        setFieldVisable(view);
        filterFillUnit(model);
        // Marks the prefilled form as unchanged, so this setup alone does not count as a user
        // edit.
        model.setDataChanged(false);
    }

    /**
     * 下发前校验：填报任务仍待上报或已打回，且下发任务不晚于填报任务截止。返回 true 表示校验不通过
     */
    public boolean dataVerify(BeforeDoOperationEventArgs args, Long fillTaskId, IFormView view) {
        if (fillTaskId == null) {
            // With no fill task there is nothing to check, so the operation goes on.
            return false;
        }
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        String message = null;
        if (!"A".equals(fillTask.getString("taskstatus")) && !"C".equals(fillTask.getString("taskstatus"))) {
            message = ResManager.loadKDString("仅待上报或已打回的填报任务允许下发采集任务。", "CollectTaskFormService_8", PROJECT);
        } else {
            Date endTime = (Date) view.getModel().getValue("endtime");
            Date fillEndTime = fillTask.getDate("endtime");
            // An end time equal to the fill task's end passes, and only a later one fails; the
            // message shows the fill end formatted by DateUtils.getDate.
            if (endTime != null && fillEndTime != null && endTime.after(fillEndTime)) {
                message = ResManager.loadKDString("结束时间不能晚于填报任务的截止时间%s。", "CollectTaskFormService_9", PROJECT,
                        DateUtils.getDate(fillEndTime));
            }
        }
        if (message == null) {
            return false;
        }
        view.showTipNotification(message);
        args.setCancel(true);
        // On failure the tip is shown, the operation is cancelled and true is returned.
        return true;
    }

    /**
     * 发布前校验：每个报表都要有填报单位
     */
    public void fillUnitCheck(BeforeDoOperationEventArgs args, Long fillTaskId, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(TASK_FILL_OBJS);
        for (int row = 0; row < rows.size(); row++) {
            // The first row without units stops the check and is reported 1-based, so index 0
            // shows as row 1.
            if (rows.get(row).getDynamicObjectCollection(FILL_UNITS).isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请设置第%s行报表的填报单位。", "CollectTaskFormService_10",
                        PROJECT, row + 1));
                args.setCancel(true);
                return;
            }
        }
        // rows is empty here only when the grid has no rows at all, and then the user is asked to
        // add a report.
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请添加报表。", "CollectTaskFormService_11", PROJECT));
            args.setCancel(true);
        }
    }
}
