/*
 * Runs inside the operation transaction of a collection task. Publishing a draft (status A) groups
 * the report rows by fill unit, saves one fill task per unit holding the rows that name it, then
 * marks the collection task in progress (B). Finishing or stopping first ends every fill task of
 * the task that is still in A, C or E (status D), with the stop reason from the operation variable
 * and the current time, then sets the collection task to D or E. Failed checks are written to the
 * operation result instead of thrown, and that collection task is left unchanged.
 */
package kd.sihc.soehrr.opplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 数据采集任务操作插件：发布时按填报单位生成数据填报任务；完成、终止时结束采集任务，并终止未上报的填报任务
 */
public class CollectTaskOpPlugin extends AbstractOperationServicePlugIn implements CollectTaskConstants {

    /**
     * Created once per class from the entity names in CollectTaskConstants and shared by every
     * operation.
     */
    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper(COLLECT_TASK);

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper(FILL_TASK);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Each selected entity is handled on its own, so a failed publish does not stop the
        // others; operation keys other than these three do nothing.
        for (DynamicObject collectTask : e.getDataEntities()) {
            if ("publish".equals(operationKey)) {
                publish(collectTask);
            } else if ("finish".equals(operationKey)) {
                // 已完成
                endTask(collectTask, "D");
            } else if ("stop".equals(operationKey)) {
                // 已终止
                endTask(collectTask, "E");
            }
        }
    }

    private void publish(DynamicObject collectTask) {
        // Only drafts may be published, so publishing the same task twice cannot create a second
        // set of fill tasks.
        if (!"A".equals(collectTask.getString("status"))) {
            fail(ResManager.loadKDString("仅暂存的采集任务允许发布。", "CollectTaskOpPlugin_0", "sihc-soehrr-opplugin"));
            return;
        }
        // 按填报单位归集报表分录，每个填报单位一个填报任务
        Map<Object, DynamicObject> units = new LinkedHashMap<>(16);
        // Both maps are keyed by the unit's primary key and keep first-seen order. A unit named on
        // two rows appears once in units but gets both rows in unitSheets; for example, unit E on
        // rows T1 and T2 gets one fill task with two sheet rows.
        Map<Object, List<DynamicObject>> unitSheets = new LinkedHashMap<>(16);
        for (DynamicObject row : collectTask.getDynamicObjectCollection(TASK_FILL_OBJS)) {
            for (DynamicObject fillUnit : row.getDynamicObjectCollection(FILL_UNITS)) {
                DynamicObject unit = fillUnit.getDynamicObject("fbasedataid");
                units.put(unit.getPkValue(), unit);
                unitSheets.computeIfAbsent(unit.getPkValue(), k -> new ArrayList<>()).add(row);
            }
        }
        // Empty when no row names a fill unit, including a task with no report rows at all.
        if (units.isEmpty()) {
            fail(ResManager.loadKDString("请设置报表的填报单位。", "CollectTaskOpPlugin_1", "sihc-soehrr-opplugin"));
            return;
        }
        // A null start time counts as already started, so its fill tasks are effective (A) at
        // once; a start time after now, such as 2099-01-01, gives E.
        Date startTime = collectTask.getDate("starttime");
        // 开始时间未到的填报任务暂不生效
        String taskStatus = startTime != null && startTime.after(new Date()) ? "E" : "A";
        List<DynamicObject> fillTasks = new ArrayList<>(units.size());
        for (Map.Entry<Object, DynamicObject> unit : units.entrySet()) {
            DynamicObject fillTask = FILL_TASK_HELPER.generateEmptyDynamicObject();
            // Number is the collection task number, a hyphen and the unit number, for example
            // CT01-E.
            fillTask.set("number", collectTask.getString("number") + "-" + unit.getValue().getString("number"));
            fillTask.set("name", collectTask.get("name"));
            fillTask.set("solution", collectTask.getPkValue());
            // 0 means no sub collection task has been issued from this fill task yet.
            fillTask.set("hatchsolution", 0L);
            fillTask.set("disunit", collectTask.get("disunit"));
            fillTask.set("exeunit", unit.getValue());
            fillTask.set("org", collectTask.get("org"));
            fillTask.set("year", collectTask.get("year"));
            fillTask.set("starttime", startTime);
            fillTask.set("endtime", collectTask.getDate("endtime"));
            fillTask.set("taskstatus", taskStatus);
            fillTask.set("billstatus", "A");
            DynamicObjectCollection sheets = fillTask.getDynamicObjectCollection(SHEET_ENTRY);
            // unitSheets has an entry for every key in units, since both maps are filled in the
            // same inner loop.
            for (DynamicObject row : unitSheets.get(unit.getKey())) {
                DynamicObject sheet = sheets.addNew();
                // Only the columns listed in SHEET_FIELDS are copied from the report row into the
                // fill task's sheet row.
                for (String field : SHEET_FIELDS) {
                    sheet.set(field, row.get(field));
                }
            }
            fillTasks.add(fillTask);
        }
        // All fill tasks for this collection task are saved in one call, before its status moves
        // to B.
        FILL_TASK_HELPER.save(fillTasks.toArray(new DynamicObject[0]));
        // 进行中
        collectTask.set("status", "B");
        COLLECT_TASK_HELPER.update(new DynamicObject[] {collectTask});
    }

    private void endTask(DynamicObject collectTask, String status) {
        // An empty string when the operation carries no stop reason.
        String stopReason = getOption().getVariableValue("variable_stopreason", "");
        // 待上报、已打回和未生效的填报任务不可再上报
        QFilter unreported = new QFilter("solution", QCP.equals, collectTask.getPkValue())
                .and("taskstatus", QCP.in, new String[] {"A", "C", "E"});
        DynamicObject[] fillTasks = FILL_TASK_HELPER.query("id,taskstatus,stopreason,stoptime", unreported.toArray());
        Date now = new Date();
        for (DynamicObject fillTask : fillTasks) {
            // Finish and stop both end open fill tasks with D; reported tasks (B) are not matched
            // and keep their status.
            fillTask.set("taskstatus", "D");
            fillTask.set("stopreason", stopReason);
            fillTask.set("stoptime", now);
        }
        FILL_TASK_HELPER.update(fillTasks);
        collectTask.set("status", status);
        COLLECT_TASK_HELPER.update(new DynamicObject[] {collectTask});
    }

    /**
     * Marks the whole operation failed and records the message both as the result message and as a
     * validation error; the callers return right after, so that entity gets no further changes.
     */
    private void fail(String message) {
        OperationResult result = getOperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        ValidateResult validateResult = new ValidateResult();
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(message));
        result.getValidateResult().getValidateErrors().add(validateResult);
    }
}
