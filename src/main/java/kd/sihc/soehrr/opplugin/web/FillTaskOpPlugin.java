/*
 * Applies fill task operations in the operation transaction, one entity at a time. Submit sets
 * task and bill status to B, stamps the report time and finds the reporter, the employee linked to
 * the current user's person. Repulse is allowed only from B; it sets task status C and bill status
 * F and saves a repulse record with the current user, the time and the reason. Sumreport and
 * urgent only check status and record failures. The save at the end runs only for submit and for
 * an accepted repulse.
 */
package kd.sihc.soehrr.opplugin.web;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;

/**
 * 数据填报任务操作插件：上报（submit）后任务已上报，记下上报人；打回（repulse，打回原因为操作参数 variable_rejectreason）
 * 已上报的任务，任务已打回、单据待重新上报，并记下打回记录；汇总（sumreport）、催报（urgent）校验所选任务的状态
 */
public class FillTaskOpPlugin extends AbstractOperationServicePlugIn {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("soehrr_repulserecord");

    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    /**
     * Searched by person id to find the employee linked to the current user.
     */
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employeef7query");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // One timestamp for the whole batch, so every task in one operation gets the same report
        // or repulse time.
        Date now = new Date();
        for (DynamicObject fillTask : e.getDataEntities()) {
            if ("submit".equals(operationKey)) {
                // 已上报
                fillTask.set("taskstatus", "B");
                fillTask.set("billstatus", "B");
                fillTask.set("reporttime", now);
                // 上报人：当前用户的人员对应的员工，没有时为空
                DynamicObject user = USER_HELPER.loadSingle(RequestContext.get().getCurrUserId());
                fillTask.set("reportperson", user == null ? null
                    : EMPLOYEE_HELPER.loadDynamicObject(new QFilter("person.id", QCP.equals, user.getLong("person"))));
            } else if ("repulse".equals(operationKey)) {
                // A task not in B marks the result failed, keeps its status and is skipped; the
                // loop goes on with the rest.
                if (!"B".equals(fillTask.getString("taskstatus"))) {
                    OperationResult result = getOperationResult();
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("仅已上报的填报任务允许打回。", "FillTaskOpPlugin_0", "sihc-soehrr-opplugin"));
                    continue;
                }
                // 已打回，待重新上报
                fillTask.set("taskstatus", "C");
                fillTask.set("billstatus", "F");
                DynamicObject record = RECORD_HELPER.generateEmptyDynamicObject();
                // The record refers to the fill task by primary key and is saved right away,
                // before the fill task itself.
                record.set("filltask", fillTask.getPkValue());
                record.set("repulser", USER_HELPER.loadSingle(RequestContext.get().getCurrUserId()));
                record.set("repulsetime", now);
                record.set("rejectreason", getOption().getVariableValue("variable_rejectreason", ""));
                RECORD_HELPER.save(new DynamicObject[] {record});
            } else if ("sumreport".equals(operationKey)) {
                // 汇总：采集任务进行中或待汇总，填报任务已上报；校验标识由列表插件转为提示
                DynamicObject collectTask = CollectTaskQueryService.getByTaskId(fillTask.getLong("solution"));
                // Fails with collectTaskValid when the collection task is missing or is neither in
                // progress (B) nor awaiting summary (C); only otherwise is the fill task's own
                // status checked, so each task gets at most one error.
                if (collectTask == null || !"B".equals(collectTask.getString("status")) && !"C".equals(collectTask.getString("status"))) {
                    fail(fillTask, "collectTaskValid");
                } else if (!"B".equals(fillTask.getString("taskstatus"))) {
                    fail(fillTask, "fillTaskValid");
                }
                // A check only, so nothing is saved for sumreport.
                continue;
            } else if ("urgent".equals(operationKey)) {
                // 催报：待上报或已打回的任务
                if (!"A".equals(fillTask.getString("taskstatus")) && !"C".equals(fillTask.getString("taskstatus"))) {
                    fail(fillTask, ResManager.loadKDString("仅待上报或已打回的填报任务允许催报。", "FillTaskOpPlugin_1", "sihc-soehrr-opplugin"));
                }
                continue;
            } else {
                continue;
            }
            // Reached only by submit and by a repulse that passed its check.
            FILL_TASK_HELPER.save(new DynamicObject[] {fillTask});
        }
    }

    /**
     * 该任务操作失败：不计入成功的任务，记下错误
     */
    private void fail(DynamicObject fillTask, String message) {
        OperationResult result = getOperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        // Taking the key out of the success list keeps the other tasks of the batch counted as
        // succeeded.
        result.getSuccessPkIds().remove(fillTask.getPkValue());
        ValidateResult validateResult = new ValidateResult();
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(message));
        result.getValidateResult().getValidateErrors().add(validateResult);
    }
}
