/*
 * Reads and updates fill tasks (soehrr_filltask) and prepares the area-setting cache used by
 * spreadsheet pages. Both init methods load each sheet's template areas by sheet name into its
 * DataTableManager and then write the whole SheetManager cache to the view; initCacheData also
 * shifts areas to match rows the task added or removed. updateFillTask saves the workbook json
 * with a fresh lastrdtime and is the save path the fill-task callback handler uses. All
 * persistence goes through one shared HRBaseServiceHelper.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 数据填报任务服务
 */
public class FillTaskService {

    private static final FillTaskService INSTANCE = new FillTaskService();

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    public static FillTaskService ins() {
        return INSTANCE;
    }

    /**
     * 采集任务删除后，解除由其下发的填报任务与它的关联
     *
     * @param collectTaskIds 已删除的采集任务id
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        // A null or empty id list returns before any query runs.
        if (collectTaskIds == null || collectTaskIds.isEmpty()) {
            return;
        }
        DynamicObject[] fillTasks = FILL_TASK_HELPER.query("id,hatchsolution",
                new QFilter("hatchsolution", QCP.in, collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            // Setting the link to 0 detaches the fill tasks from the deleted collect task, and the
            // tasks themselves are kept.
            fillTask.set("hatchsolution", 0L);
        }
        FILL_TASK_HELPER.update(fillTasks);
    }

    /**
     * 按id查询填报任务
     *
     * @param fields 除 id 外要查的字段
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds, String fields) {
        // The caller's fields are appended after id, so passing name queries id and name.
        return FILL_TASK_HELPER.query("id," + fields, new QFilter("id", QCP.in, fillTaskIds).toArray());
    }

    /**
     * 汇总报表的单元格信息：各工作表（模板）的区域设置缓存在页面上。汇总按模板的区域，与所汇总任务的增删行无关
     *
     * @param fillTaskIds 所汇总的填报任务
     */
    public void initCacheData4SumReport(SpreadModelParam param, List<Long> fillTaskIds) {
        SheetManager sheetManager = param.getSheetManager();
        if (sheetManager == null) {
            return;
        }
        RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
        sheetManager.getDataTableManagers()
            .forEach(table -> table.setCacheDtos(rptTplQueryService.queryAreasByNumber(table.getSheetName())));
        sheetManager.setSheetCache(param.getView());
    }

    /**
     * 加载单元格信息：各工作表（模板）的区域设置缓存在页面上，明细表的填报区按任务保存的位置（增删行后）恢复，其下的区域随之移动
     */
    public void initCacheData(SpreadModelParam param) {
        SheetManager sheetManager = param.getSheetManager();
        if (sheetManager == null) {
            return;
        }
        Long fillTaskId = (Long) param.getView().getModel().getDataEntity().getPkValue();
        // The task's report rows carry the saved areapoint of each template's fill area after rows
        // were added or removed.
        DynamicObject[] reports = ServiceFactory.getService(ReportQueryService.class).getRptTplByFillTasks(fillTaskId);
        RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
        for (DataTableManager table : sheetManager.getDataTableManagers()) {
            table.setCacheDtos(rptTplQueryService.queryAreasByNumber(table.getSheetName()));
            // When a sheet has neither a fill nor a total area, the filter below drops every
            // report row and nothing moves.
            AreaSettingDto fillArea = RepCacheService.ins().getFillOrTotalArea(table.getInvoker());
            // The shift starts on the row after the template fill area and equals the saved end
            // row minus the template end row: a template area ending on row 10 with saved end row
            // 13 moves areas from row 11 down by 3, and a saved end row of 8 moves them up by 2.
            Arrays.stream(reports).filter(r -> table.getSheetName().equals(r.getString("rpttpl.number")))
                .map(r -> r.getString("areapoint")).filter(p -> fillArea != null && HRStringUtils.isNotEmpty(p))
                // 填报区下的区域随之移动，同增删行
                .forEach(p -> RowOperateAskExecutor.shiftAreas(RepCacheService.ins().getAreas(table.getInvoker()), fillArea,
                    fillArea.convert2Selector().getEndRow() + 1,
                    AreaSettingDto.pointToSelector(p).getEndRow() - fillArea.convert2Selector().getEndRow()));
        }
        // The cache is written once, after every sheet's areas are set and shifted.
        sheetManager.setSheetCache(param.getView());
    }

    /**
     * 保存任务的工作簿，记下更新时间；返回保存后的任务
     */
    public DynamicObject updateFillTask(Long fillTaskId, String compressJson) {
        // The task is reloaded from storage, so the change touches only the json and update time
        // of the stored record and not other values held on the page.
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        fillTask.set("trepcontent_tag", compressJson);
        fillTask.set("lastrdtime", new Date());
        // The object saved here is the one returned, so callers read the new lastrdtime without
        // another query.
        updateFillTask(new DynamicObject[] {fillTask});
        return fillTask;
    }

    /**
     * 保存填报任务
     */
    public void updateFillTask(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }
}
