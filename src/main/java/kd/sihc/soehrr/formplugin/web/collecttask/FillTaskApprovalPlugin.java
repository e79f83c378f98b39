/*
 * Sets up a spreadsheet-based approval page for a fill task. Before binding, it shows or hides the
 * approval record panel and the flow chart based on the bill status. After binding, if the page
 * was opened with a businessKey parameter, it hides the approval record panel again and locks
 * every ordered sheet. Spreadsheet callbacks are ignored on this page.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

public class FillTaskApprovalPlugin extends SihcSpreadBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 单据状态为 A 或 F 时隐藏审批记录和流程图，其他状态显示
        Object value = this.getModel().getValue("billstatus");
        // The status value is converted with toString directly, so billstatus must be present in
        // the model when binding starts.
        if (HRStringUtils.equals("A",value.toString()) || HRStringUtils.equals("F",value.toString())){
            this.getView().setVisible(false, "apprrecordflex", "viewflowchart");
        }else {
            this.getView().setVisible(true, "apprrecordflex", "viewflowchart");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Only callers that pass businessKey as a custom parameter trigger the hiding and sheet
        // locking below.
        String bizKey = (String)this.getView().getFormShowParameter().getCustomParam("businessKey");
        if (bizKey != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"apprrecordflex"});
            List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(this.getModel());
            //锁定sheet
            List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
            Map<String,List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
            // Passes the index list under the "si" key so the spreadsheet client locks those
            // sheets.
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(),this.getSpreadKey(),lockSheetMap);
        }
    }

    @Override
    public void spreadCallBack(SpreadCBackParam spreadCBackParam) {
        //填写任务审批页面不处理回调
    }
}
