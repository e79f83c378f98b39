/*
 * Dialog for setting fill units, belonging period and data start/end dates on fill tasks in one
 * batch; the parent form passes `samePeriod`, `periodtype`, `iscycrpt` and `year` as custom
 * parameters. The fill-unit F7 applies the user's data permissions and returns through the
 * "fillunits" callback, which drops units already listed and caps the list at 1000. Choosing a
 * period fills both data dates for the given year, while a page-cache flag keeps the date-order
 * check from firing mid-fill. The save button hands a map (or null) back to the parent and closes
 * the dialog.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/*
 * 批量设置填报实例界面插件
 */
public class BatchSettingForFillTaskPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener {

    /**
     * Loads full admin-org objects for the ids chosen in the fill-unit F7, so they can be stored
     * in the `fillorg` entries.
     */
    private static final HRBaseServiceHelper ADMINORG =
            HRBaseServiceHelper.create("haos_adminorghr");

    /**
     * Supplies date-string parsing and the leap-day adjustment used when a period fills the data
     * dates.
     */
    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE =
            ServiceFactory.getService(CollectTaskFormService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // `click` handles `btnsave`; both F7 fields route to this plugin's `beforeF7Select`.
        this.addClickListeners("btnsave");
        BasedataEdit fillOrg = this.getView().getControl("fillorg");
        fillOrg.addBeforeF7SelectListener(this);

        BasedataEdit belongPeriod = this.getView().getControl("belongperiod");
        belongPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // With `samePeriod` "false", the period and date fields are locked. With "true", the
        // period type id is cached so the `belongperiod` F7 in `beforeF7Select` can filter by it.
        if ("false".equals(formShowParameter.getCustomParam("samePeriod"))) {
            this.getView().setEnable(false, "belongperiod", "datastarttime", "dataendtime");
        } else if ("true".equals(formShowParameter.getCustomParam("samePeriod"))) {
            Long periodTypeId = (Long) formShowParameter.getCustomParam("periodtype");
            this.getPageCache().put("periodTypeId", String.valueOf(periodTypeId));
        }
        // 非周期报表隐藏所属时期字段
        if (Boolean.FALSE == formShowParameter.getCustomParam("iscycrpt")) {
            this.getView().setVisible(false, "belongperiod");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // "fillunits" is the action id that `beforeF7Select` registers on the fill-unit list.
        if ("fillunits".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // 对于不合法数据不予处理
            if (null == returnData) {
                return;
            }
            // 如果总数大于1000，则截取至1000提示。
            DynamicObjectCollection fillOrg =
                    (DynamicObjectCollection) this.getModel().getValue("fillorg");
            // Units already in the list are not added again.
            Set<Object> chosenIds = fillOrg.stream().map(org -> org.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toSet());
            // Removes selected rows whose org id is already in `fillorg`. For example, if orgs 1
            // and 2 are listed and 2 and 3 are picked, only 3 remains.
            returnData.removeIf(row -> chosenIds.contains(row.getPrimaryKeyValue()));
            int unitSize = fillOrg.size();
            int total = returnData.size() + unitSize;
            // Keeps only as many new rows as fit under 1000 by dropping the tail of the selection.
            // For example, with 990 listed and 20 new, `needRemoveTotal` is 10; i runs from 10 to
            // 19, and the last 10 rows are removed.
            if (total > 1000) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = total - 1000;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("最多可选择1000条数据。", "CollectTaskPlugin_10",
                                        "sihc-soehrr-formplugin"));
            }
            // The remaining ids are loaded in one query, and each loaded org becomes a new
            // `fillorg` entry.
            List<Long> orgIds = returnData.stream().map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            DynamicObject[] orgs =
                    ADMINORG.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());
            DynamicObjectCollection fillOrg1 =
                    (DynamicObjectCollection) this.getModel().getValue("fillorg");
            for (DynamicObject org : orgs) {
                DynamicObject dynamicObject = fillOrg1.addNew();
                dynamicObject.set("fbasedataid", org);
            }
            // Writing the collection back and refreshing `fillorg` makes the added entries appear
            // on the form.
            this.getModel().setValue("fillorg", fillOrg1);
            this.getView().updateView("fillorg");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        if (key.equals("btnsave")) {
            // Keys match the field names, so the parent reads each value under the same key.
            // Fields left unset are stored as null.
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("fillorg", this.getModel().getValue("fillorg"));
            returnData.put("belongperiod", this.getModel().getValue("belongperiod"));
            returnData.put("datastarttime", this.getModel().getValue("datastarttime"));
            returnData.put("dataendtime", this.getModel().getValue("dataendtime"));
            // When all four fields are empty the parent receives null instead of a map, telling it
            // nothing was set.
            if (((DynamicObjectCollection) this.getModel().getValue("fillorg")).size() < 1
                    && null == this.getModel().getValue("belongperiod")
                    && null == this.getModel().getValue("datastarttime")
                    && null == this.getModel().getValue("dataendtime")) {
                this.getView().returnDataToParent(null);
            } else {
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("fillorg".equals(propertyName)) {
            ListShowParameter formShowParameter =
                    (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Registering a close callback sends the chosen rows to `closedCallBack`, where
            // deduplication and the 1000 cap run before they are written to the field.
            formShowParameter.setFormId("bos_listf7");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fillunits"));
            // Asks the HR permission service for the current user's "fillunits" dimension values
            // on `soehrr_collecttask`. `isAll` means no restriction, so only the current-version
            // filter is added.
            DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp",
                    "hrcs", "IHRCSBizDataPermissionService", "getEntityDimValue", new Object[] {
                            RequestContext.get().getCurrUserId(), "soehrr", "soehrr_collecttask",
                            "47150e89000000ac", "fillunits"});
            if (!result.isAll()) {
                Set<String> hasPermOrgs = result.getDimValueIds();
                // Permission ids arrive as strings and are parsed to longs for the id filter.
                List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
                QFilter Qfilter = new QFilter("id", QCP.in, ids).and("iscurrentversion", QCP.equals, "1");
                formShowParameter.getListFilterParameter().getQFilters().add(Qfilter);
            } else {
                formShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("iscurrentversion", QCP.equals, "1"));
            }

            formShowParameter.getListFilterParameter().setOrderBy("sortcode asc");
            formShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskPlugin_1",
                    "sihc-soehrr-formplugin"));
        } else if ("belongperiod".equals(propertyName)) {
            // The cached period type exists only when the form was opened with `samePeriod`
            // "true", which is also the case in which this field is left enabled.
            Long periodTypeId = Long.parseLong(this.getPageCache().get("periodTypeId"));
            beforeF7SelectEvent
                    .setCustomQFilters(Collections.singletonList(new QFilter("periodtype",
                            QCP.equals, periodTypeId)));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("belongperiod".equals(name)) {
            // Clearing the period returns early and leaves both dates unchanged.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (HRObjectUtils.isEmpty(newValue)) {
                return;
            }
            DynamicObject belongPeriod = (DynamicObject) this.getModel().getValue("belongperiod");
            // The flag makes `checkTime` skip its check while the two dates are set one after the
            // other. Otherwise a new start date could be compared with the old end date, and the
            // end date would be cleared.
            this.getPageCache().put("isChanging", "true");
            // 所属时期变更，根据年份和所属时期的起止日期，自动填充数据开始日期和数据截止日期
            String year = (String) this.getView().getFormShowParameter().getCustomParam("year");
            if (HRStringUtils.isEmpty(year)) {// 如果年份为空再获取当前年
                SimpleDateFormat df = new SimpleDateFormat("yyyy");
                Date now = new Date();
                year = df.format(now);
            }

            // Drops the first four characters (the year) of the formatted date and prefixes the
            // target year. If the period start formats as 2021-04-01 and year is 2024, the parsed
            // string is 2024-04-01.
            Date startDate = (Date) belongPeriod.getDate("startdate");
            String startDateString = DateUtils.getDate(startDate);
            this.getModel().setValue("datastarttime", COLLECT_TASK_FORM_SERVICE
                    .getParseDate(year + startDateString.substring(4)));

            Date endDate = (Date) belongPeriod.getDate("enddate");
            // 处理2月29日问题
            String endDatestring = DateUtils.getDate(endDate);
            // An end date of Feb 29 does not exist in every target year, so the string is passed
            // with the year through `checkLeapMonth` before the year is swapped in.
            endDatestring = COLLECT_TASK_FORM_SERVICE.checkLeapMonth(endDatestring, year);
            this.getModel().setValue("dataendtime", COLLECT_TASK_FORM_SERVICE
                    .getParseDate(year + endDatestring.substring(4)));

            // Removing the flag after both dates are set restores the order check for later manual
            // edits.
            this.getPageCache().remove("isChanging");
        } else if ("datastarttime".equals(name)) {
            // Checks the order of the dates first, then raises the earliest date the end-date
            // picker offers.
            this.checkTime();
            endTimeHandler();
        } else if ("dataendtime".equals(name)) {
            this.checkTime();
        }
    }

    /**
     * Sets the end-date picker's minimum to the chosen start date, so earlier end dates cannot be
     * picked there.
     */
    private void endTimeHandler() {
        if (null != this.getModel().getValue("datastarttime")) {
            DateTimeEdit endTime = this.getControl("dataendtime");
            endTime.setMinDate((Date) this.getModel().getValue("datastarttime"));
        }
    }

    /**
     * Returns true when the flag is set, when either date is empty, or when start is not after
     * end. Otherwise it shows a tip, clears the end date and returns false.
     */
    private boolean checkTime() {
        if (!HRObjectUtils.isEmpty(this.getPageCache().get("isChanging"))) {
            return true;
        }
        Date startTime = (Date) this.getModel().getValue("datastarttime");
        Date endTime = (Date) this.getModel().getValue("dataendtime");
        if (!HRObjectUtils.isEmpty(startTime) && !HRObjectUtils.isEmpty(endTime)
                && startTime.after(endTime)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("数据截止日期不能早于数据开始日期。",
                                    "CollectTaskPlugin_21", "sihc-soehrr-formplugin"));
            // Clearing the end date fires `propertyChanged` for `dataendtime` again; `checkTime`
            // then sees a null end date and passes.
            this.getModel().setValue("dataendtime", null);
            return false;
        }
        return true;
    }

    /**
     * Fetches the current user's data rule for the given entity in the `soehrr` app from the HRMP
     * permission service. Its value is used as the list of permitted org ids.
     */
    private QFilter getUserAdminOrgsF74View(String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("soehrr").getId();
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule",
                new Object[] {userId, appId, entityNumber, "47150e89000000ac", null});
    }

    /**
     * Opens a multi-select admin-org list limited to current versions, to the user's permitted ids
     * when a rule exists, and to units not already in `fillorg`.
     */
    private void openFillUnitsF7() {
        ListShowParameter showListForm =
                ShowFormHelper.createShowListForm("haos_adminorghr", true);
        showListForm.setFormId("bos_listf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "fillUnits"));
        QFilter adminOrgFilter = getUserAdminOrgsF74View("soehrr_collecttask");
        DynamicObjectCollection fillOrg =
                (DynamicObjectCollection) this.getModel().getValue("fillorg");
        // The exclusion filter is added only when units are already listed.
        List<Long> unitIds = new ArrayList<>(0);
        if (fillOrg.size() > 0) {
            unitIds = fillOrg.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
        }
        if (!HRObjectUtils.isEmpty(adminOrgFilter)) {
            QFilter Qfilter =
                    new QFilter("id", QCP.in, adminOrgFilter.getValue()).and("iscurrentversion",
                            QCP.equals, "1");
            if (unitIds.size() > 0) {
                QFilter unitIdsFilter = new QFilter("id", QCP.not_in, unitIds);
                showListForm.getListFilterParameter().setFilter(Qfilter.and(unitIdsFilter));
            } else {
                showListForm.getListFilterParameter().setFilter(Qfilter);
            }
        } else {
            if (unitIds.size() > 0) {
                showListForm.getListFilterParameter().setFilter(
                        new QFilter("id", QCP.not_in, unitIds).and("iscurrentversion", QCP.equals,
                                "1"));
            } else {
                showListForm.getListFilterParameter().setFilter(
                        new QFilter("iscurrentversion", QCP.equals, "1"));
            }
        }
        showListForm.setCaption("填报单位");
        this.getView().showForm(showListForm);
    }
}
