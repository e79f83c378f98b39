/*
 * Builds a summary workbook from the workbooks of several fill tasks. sumReport decompresses each
 * task's workbook and groups its sheets by sheet name and then by filling unit. For each sheet it
 * takes the template layout, or a copy of the first unit's sheet, as the base. sumArea then adds
 * the numeric cell values of the fill, total-summary and calculation areas and writes the sums
 * onto that base. Alongside each sum it records every unit's contributing value. getLinkedData
 * later reads that record to list the drill-down cells, leaving out locked areas.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 汇总报表：所选填报任务的工作簿逐个单元格相加，并记下每个汇总单元格各填报单位的值（数据穿透）
 */
public class SumReportHelper {

    /** 相加的区域：填报区，及合计（罗列汇总区、计算区） */
    private static final List<AreaSettingEnum> SUM_AREAS =
        Arrays.asList(AreaSettingEnum.FILL, AreaSettingEnum.TOTAL_SUMMARY, AreaSettingEnum.CAL);

    /**
     * Only static members; no instances.
     */
    private SumReportHelper() {
    }

    /**
     * 汇总填报任务：每张工作表（报表模板）以模板的表样为底（没有表样时取第一个任务的表），填报区和合计区的每个单元格
     * 写入各任务该格数值之和（没有任务填数值的格不汇总）
     *
     * @param fillTaskIds 所汇总的填报任务
     * @param collectTaskId 所属的采集任务
     * @return sheetJson 汇总的工作簿（压缩 json）；recordJson
     *     {工作表: {"cellSumDetail": {"行:列": [{"orgId", "v"}]}, "orgs": [{"orgId", "sortcode"}]}}；没有任务时为 null
     */
    public static Map<String, String> sumReport(List<Long> fillTaskIds, Long collectTaskId) {
        // A null or empty task list yields null, not an empty result.
        if (fillTaskIds == null || fillTaskIds.isEmpty()) {
            return null;
        }
        // 工作表 → 各任务（填报单位）的该表
        Map<String, Map<DynamicObject, JSONObject>> unitSheets = new LinkedHashMap<>();
        // Sheets are kept in the order they first appear across tasks. Within a sheet they are
        // keyed by the exeunit object, so a later put with an equal key replaces the earlier
        // sheet.
        for (DynamicObject fillTask : FillTaskService.ins().getFillTasks(fillTaskIds, "exeunit,trepcontent_tag")) {
            JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress(fillTask.getString("trepcontent_tag"));
            for (String sheetName : SpreadJsonHelper.getSheetNameList(book)) {
                unitSheets.computeIfAbsent(sheetName, k -> new LinkedHashMap<>())
                    .put(fillTask.getDynamicObject("exeunit"), book.getJSONObject("sheets").getJSONObject(sheetName));
            }
        }
        RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
        // JSONObject(true) preserves insertion order, so the output sheets follow the order of
        // unitSheets.
        JSONObject sheets = new JSONObject(true);
        JSONObject records = new JSONObject(true);
        for (Map.Entry<String, Map<DynamicObject, JSONObject>> entry : unitSheets.entrySet()) {
            String sheetName = entry.getKey();
            JSONObject sheet = rptTplQueryService.querySheetByNumber(sheetName);
            // With no template layout, the first unit's sheet in task order is cloned as the base.
            // Cells that are never summed keep that unit's content.
            if (sheet.isEmpty()) {
                sheet = (JSONObject) entry.getValue().values().iterator().next().clone();
            }
            sheet.put("name", sheetName);
            // The 0-based position among the sheets added so far.
            sheet.put("index", sheets.size());
            JSONObject cellSumDetail = new JSONObject(true);
            // Areas come from the template with this sheet name; only the kinds listed in
            // SUM_AREAS are summed.
            for (ReportCacheDto dto : rptTplQueryService.queryAreasByNumber(sheetName)) {
                AreaSettingDto area = (AreaSettingDto) dto;
                if (SUM_AREAS.contains(area.getAreaSetting())) {
                    sumArea(area.convert2Selector(), entry.getValue(), sheet, cellSumDetail);
                }
            }
            // Lists every unit that has this sheet, including units that contributed no number.
            JSONArray orgs = new JSONArray();
            entry.getValue().keySet().forEach(unit -> orgs.add(MapInitHelper.ofMap("orgId", unit.getPkValue(),
                "sortcode", unit.getString("sortcode"))));
            records.put(sheetName, MapInitHelper.ofMap("cellSumDetail", cellSumDetail, "orgs", orgs));
            sheets.put(sheetName, sheet);
        }
        // sheetJson compresses {"sheets": ...}; recordJson stays plain JSON text.
        return MapInitHelper.ofMap("sheetJson", GzipTools.compressJson(new JSONObject(MapInitHelper.ofMap("sheets", sheets)).toJSONString()),
            "recordJson", records.toJSONString());
    }

    /**
     * 区域内逐格相加：和写入汇总表，各单位的值记入 cellSumDetail
     */
    private static void sumArea(SpreadSelector area, Map<DynamicObject, JSONObject> unitSheets, JSONObject sheet,
        JSONObject cellSumDetail) {
        // Row and column bounds are inclusive.
        for (int r = area.getStartRow(); r <= area.getEndRow(); r++) {
            for (int c = area.getStartCol(); c <= area.getEndCol(); c++) {
                String key = r + ":" + c;
                // A cell already recorded was summed through an earlier overlapping area, so it is
                // skipped.
                if (cellSumDetail.containsKey(key)) {
                    continue;
                }
                BigDecimal sum = null;
                JSONArray detail = new JSONArray();
                for (Map.Entry<DynamicObject, JSONObject> unitSheet : unitSheets.entrySet()) {
                    // Each cell is read from data.dataTable.<row>.<col>; a missing level gives
                    // null, which counts as no value.
                    JSONObject cell = node(unitSheet.getValue(), false, "data", "dataTable", String.valueOf(r), String.valueOf(c));
                    Object value = cell == null ? null : cell.get("value");
                    // Only values that parse as numbers count. If three units hold 10, "2.5" and
                    // "abc", the sum is 12.5 and the detail holds two entries with their original
                    // values.
                    BigDecimal number = toNumber(value);
                    if (number != null) {
                        sum = sum == null ? number : sum.add(number);
                        detail.add(MapInitHelper.ofMap("orgId", unitSheet.getKey().getPkValue(), "v", value));
                    }
                }
                // When no unit has a number, the base cell is left as is and no detail is
                // recorded, so the cell gets no link.
                if (sum != null) {
                    // create=true builds any missing data, dataTable, row or column levels in the
                    // base sheet.
                    node(sheet, true, "data", "dataTable", String.valueOf(r), String.valueOf(c)).put("value", sum);
                    cellSumDetail.put(key, detail);
                }
            }
        }
    }

    private static BigDecimal toNumber(Object value) {
        // Strings are trimmed before parsing; any other type, or an unparseable string, gives
        // null. A Double NaN also gives null, because "NaN" does not parse.
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Walks the keys in turn. Without create it returns null at the first missing level; with
     * create it inserts ordered empty objects.
     */
    private static JSONObject node(JSONObject parent, boolean create, String... keys) {
        JSONObject node = parent;
        for (String key : keys) {
            JSONObject child = node.getJSONObject(key);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = new JSONObject(true);
                node.put(key, child);
            }
            node = child;
        }
        return node;
    }

    /**
     * 工作表中要加链接（可穿透）的单元格位置（如 "B2"）：汇总过的单元格，锁定区内的除外
     */
    public static List<String> getLinkedData(String recordJson, String sheetName, List<AreaSettingDto> lockAreas) {
        // A null recordJson or an unknown sheet gives an empty list. OrderedField keeps the key
        // order of cellSumDetail in the result.
        JSONObject sheet = recordJson == null ? null : JSON.parseObject(recordJson, Feature.OrderedField).getJSONObject(sheetName);
        if (sheet == null) {
            return new ArrayList<>();
        }
        List<SpreadSelector> locks = lockAreas.stream().map(AreaSettingDto::convert2Selector).collect(Collectors.toList());
        // Each "row:col" key is split and dropped if it falls inside any lock area, bounds
        // included. The rest are converted with xy2Pos, column first, then row.
        return sheet.getJSONObject("cellSumDetail").keySet().stream().map(key -> key.split(":"))
            .map(rc -> new int[] {Integer.parseInt(rc[0]), Integer.parseInt(rc[1])})
            .filter(rc -> locks.stream().noneMatch(l -> rc[0] >= l.getStartRow() && rc[0] <= l.getEndRow()
                && rc[1] >= l.getStartCol() && rc[1] <= l.getEndCol()))
            .map(rc -> ExcelUtils.xy2Pos(rc[1], rc[0])).collect(Collectors.toList());
    }
}
