/*
 * Customizes the list page for cyclic collection tasks. Rows are sorted newest first, and the
 * enable button is limited to a single selected row. After a successful enable, the plugin reads
 * the record's ismsg flag and, when it is set, opens the soehrr_msgsendview_inh form in a new main
 * tab. Clicking the number of an enabled record opens the soehrr_cyccollschdetail form in a new
 * tab instead of the usual link behavior.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

public class CycCollectTaskListPlugin extends HRCoreBaseBillList implements CommonListSelectCheck {

    /**
     * One service instance per plugin object, used both to read the enabled record's ismsg flag
     * and to load the clicked row.
     */
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

    public void setFilter(SetFilterEvent evt) {
        // Only the sort order is set here, so the newest created records are listed first.
        evt.setOrderBy("createtime desc");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    /**
     * @description 启用成功后，需发送消息时打开消息发送页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("enable".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Only the first successful id is read; beforeItemClick cancels enable when more than
            // one row is selected.
            Long id = (Long)successPkIds.get(0);
            // Loads just the ismsg field of that record, which is all the branch below needs.
            DynamicObject cycCollectSchema = cycCollService.queryOne("ismsg", id);
            if (cycCollectSchema.getBoolean("ismsg")) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview_inh");
                // The page id combines form id, record id, session id and "enable", so each record
                // and session get their own page id.
                formShowParameter.setPageId("soehrr_msgsendview_inh" + id + RequestContext.get().getGlobalSessionId() + "enable");
                // The opened form gets the record id and the operation type as custom parameters.
                formShowParameter.setCustomParam("id" ,id);
                formShowParameter.setCustomParam("parameteroptype" ,"enable");
                getView().showForm(formShowParameter);
            }

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("enable".equals(operationKey)) {
            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // Only more than one row is rejected here; a selection of zero or one row passes this
            // check.
            if (selectedRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单条数据操作。", "FillUnitPlanListPlugin_0", "sihc-soehrr-formplugin"));
                evt.setCancel(true);
            }
        }else if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            // Other operations listed in LIST_OP go through the shared selection-count check
            // against the current selection.
            this.listSelectCountCheck(this.getView(), evt, this.getSelectedRows());
        }
    }
    /**
     * @description 点击编号时，已启用的方案改为打开方案详情
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("number", fieldName)) {
            IListView listView = (IListView)this.getView();
            // The focused row's primary key is cast to Long and unboxed into a primitive id.
            long cycCollectTaskId = (Long)listView.getFocusRowPkId();
            DynamicObject cycCollectTask = this.cycCollService.loadSingle(cycCollectTaskId);
            String enableStatus = cycCollectTask.getString("enable");
            // For example, when enable is "1" the default link handling is cancelled and the
            // detail page opens; for any other value the link behaves as usual.
            if ("1".equals(enableStatus)) {
                args.setCancel(true);
                this.showCycSchDetail(cycCollectTask);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * @description 展示周期采集详情
     */
    private void showCycSchDetail(DynamicObject cycCollectTask) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_cyccollschdetail");
        // The caption is the localized "方案详情-" prefix followed by the record's name, and the page
        // id is unique per record and session.
        formShowParameter.setPageId("soehrr_cyccollschdetail" + cycCollectTask.getPkValue() + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("方案详情-", "CycCollectTaskListPlugin_0", "sihc-soehrr-formplugin") + cycCollectTask.getString("name"));
        formShowParameter.setCustomParam("id" ,cycCollectTask.getPkValue());
        this.getView().showForm(formShowParameter);
    }
}
