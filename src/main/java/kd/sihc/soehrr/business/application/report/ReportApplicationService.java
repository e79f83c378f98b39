/*
 * Fills a fill task's workbook field, when it is empty, from the task's report templates, with one
 * sheet per distinct template code in entry order.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 报表应用服务
 */
public class ReportApplicationService {

    private ReportApplicationService() {
    }

    /**
     * 取填报任务的工作簿：任务还没有保存工作簿（trepcontent_tag）时，由各报表模板的工作表组成，每个模板一张表，
     * 表名为模板编码，按任务的报表顺序，第一张为当前表
     */
    public static void dataRetrival(DynamicObject fillTask) {
        // A saved workbook is kept untouched.
        if (HRStringUtils.isNotEmpty(fillTask.getString("trepcontent_tag"))) {
            return;
        }
        RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
        JSONObject sheets = new JSONObject(new LinkedHashMap<>());
        for (DynamicObject row : fillTask.getDynamicObjectCollection("entryentity")) {
            String number = row.getString("rpttpl.number");
            // Blank codes are skipped, and a template listed twice gives only one sheet.
            if (number == null || sheets.containsKey(number)) {
                continue;
            }
            JSONObject sheet = rptTplQueryService.querySheetByNumber(number);
            // Name and key are both the code, so SheetManager and the rule lookup by sheet name
            // can find the sheet.
            sheet.put("name", number);
            // index is the position 0, 1, 2 and so on; only the first sheet is flagged selected,
            // so SheetManager makes it current.
            sheet.put("index", sheets.size());
            sheet.put("isSelected", sheets.isEmpty());
            sheets.put(number, sheet);
        }
        // With no templates the field stays empty, and checkTask then returns no errors.
        if (sheets.isEmpty()) {
            return;
        }
        JSONObject workbook = new JSONObject();
        workbook.put("sheets", sheets);
        fillTask.set("trepcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
    }
}
