/*
 * Lists summary reports and opens one from its number link. When the list is opened with a
 * collectTaskId and no type, it shows only reports of that collect task. It also widens the
 * main-org filter so that rows of orgs other than the current one pass too. Any hyperlink click
 * first checks a permission on soehrr_collecttask for the current user. For the number column, it
 * then collects the fill task ids from the report's entries and opens the report in a new main tab
 * in audit status.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class SumReportListPlugin extends HRDynamicListBasePlugin {

    /**
     * Static helper bound to soehrr_sumreports, used to load a report together with its entry
     * rows.
     */
    private static final HRBaseServiceHelper summaryReport = new HRBaseServiceHelper("soehrr_sumreports");

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        Object collectTaskId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        // Both conditions must hold. Without collectTaskId, or with any type value, the list keeps
        // only the base filters.
        if (Objects.nonNull(collectTaskId) && Objects.isNull(type)) {
            QFilter mainOrgQFilter = event.getMainOrgQFilter();
            if (mainOrgQFilter != null) {
                long orgId = RequestContext.get().getOrgId();
                // The filter becomes "original main-org filter OR org != current org". A row from
                // another org passes even if the original filter rejects it, while rows of the
                // current org still need the original filter.
                event.setMainOrgQFilter(mainOrgQFilter.or("org", "!=", orgId));
            }
            // The collect-task filter is added whether or not a main-org filter existed.
            event.getQFilters().add(new QFilter("collecttask", "=", collectTaskId));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Long id = (Long)list.getFocusRowPkId();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        // The permission check runs on every link click before the column is checked, so a user
        // without it has every link click cancelled, not only the number link.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soehrr", "soehrr_collecttask", "439PIO75B3UZ");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“数据采集任务”的“汇总”权限，请联系管理员。", "SumReportListPlugin_1", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }

        if (HRStringUtils.equals("number", fieldName)) {
            IListView listView = (IListView)this.getView();
            DynamicObject summaryReportInfo = summaryReport.queryOne(listView.getFocusRowPkId());
            DynamicObjectCollection fillTaskEntries = summaryReportInfo.getDynamicObjectCollection("entryentity");
            List<Long> fillTaskIdList = new ArrayList<>();
            for (DynamicObject fillTaskEntry : fillTaskEntries) {
                // Each filltask value is read as a string and parsed, so it must hold a numeric
                // id.
                fillTaskIdList.add(Long.valueOf(fillTaskEntry.getString("filltask")));
            }
            // 参数
            args.setCancel(true);
            // The default link action was cancelled just above, so only this custom form opens.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("soehrr_sumreports");
            billShowParameter.setPkId(id);
            billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            // The page id joins the list's page id, "number" and the focused row key, so clicking
            // the same report again yields the same page id.
            billShowParameter.setPageId(listView.getPageId() + "number" + listView.getFocusRowPkId().toString());
            billShowParameter.setCustomParam("collectTaskId", formShowParameter.getCustomParam("collectTaskId"));
            billShowParameter.setCustomParam("fillTaskIds", fillTaskIdList);
            // This parameter's value tells the opened report that it was reached from this list
            // link.
            billShowParameter.setCustomParam("fromBillListHyperLinkClick", "fromBillListHyperLinkClick");
            getView().showForm(billShowParameter);
        }
    }
}
