/*
 * Resolves a report template by number and picks the version entry used for filling, then reads
 * the data tied to that entry: the uncompressed workbook's sheet, the area settings and the
 * validation rules. queryFillEntry is the shared step, and querySheetByNumber, queryAreasByNumber
 * and queryValidatorsByNumber each call it, so all three choose the version by the same rule. The
 * name methods query only number and name and keep the query order.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 报表模板查询。模板（soehrr_rpttpl）的版本分录 entryentity：json_tag 报表页工作簿（压缩 json），
 * isnewversion 最新审核的版本，isnowedit 正在编辑的版本；区域（soehrr_rpttplarea）和校验规则（soehrr_rpttplverrule）
 * 按版本分录（repentryid）保存
 */
public class RptTplQueryService {

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    private static final HRBaseServiceHelper AREA_HELPER = new HRBaseServiceHelper("soehrr_rpttplarea");

    private static final HRBaseServiceHelper VALIDATOR_HELPER = new HRBaseServiceHelper("soehrr_rpttplverrule");

    /**
     * 模板编码 → 名称
     */
    public Map<String, String> queryNameByNumber(List<String> numbers) {
        // On duplicate numbers the first row wins, and the LinkedHashMap keeps query order; names
        // go through String.valueOf, so a null name becomes the text "null".
        return Arrays.stream(RPT_TPL_HELPER.query("number,name", new QFilter[] {new QFilter("number", QCP.in, numbers)}))
            .collect(Collectors.toMap(t -> t.getString("number"), t -> String.valueOf(t.get("name")), (a, b) -> a,
                LinkedHashMap::new));
    }

    /**
     * 模板编码 → 引用数据时的报表说明（"编码 名称"）
     */
    public Map<String, String> queryImportDataNameByNumber(List<String> numbers) {
        Map<String, String> names = queryNameByNumber(numbers);
        // For example number "R01" with name "Staff" becomes "R01 Staff"; the fresh map is changed
        // in place.
        names.replaceAll((number, name) -> number + " " + name);
        return names;
    }

    public DynamicObject queryByNumber(String number) {
        // queryOne gives null when no template has the number, which the methods below check for.
        return RPT_TPL_HELPER.queryOne("id,number,name,rpttype,entryentity", new QFilter("number", QCP.equals, number));
    }

    /**
     * 填报使用的版本分录：最新审核的版本，没有时为正在编辑的版本（再没有时为第一个）；模板不存在时为 null
     */
    public DynamicObject queryFillEntry(String number) {
        DynamicObject rptTpl = queryByNumber(number);
        if (rptTpl == null || rptTpl.getDynamicObjectCollection("entryentity").isEmpty()) {
            return null;
        }
        List<DynamicObject> entries = rptTpl.getDynamicObjectCollection("entryentity");
        // Preference is the first entry flagged isnewversion, else the first flagged isnowedit,
        // else the first entry; orElse evaluates the fallback stream even when a new version
        // exists.
        return entries.stream().filter(e -> e.getBoolean("isnewversion")).findFirst()
            .orElse(entries.stream().filter(e -> e.getBoolean("isnowedit")).findFirst().orElse(entries.get(0)));
    }

    /**
     * 模板的工作表（报表页工作簿中与模板同名的表，否则第一张表），没有时为空表
     */
    public JSONObject querySheetByNumber(String number) {
        DynamicObject entry = queryFillEntry(number);
        // json_tag holds the compressed workbook, and a null entry leaves book null.
        JSONObject book = entry == null ? null : SpreadJsonHelper.getSpreadJsonByUncompress(entry.getString("json_tag"));
        JSONObject sheets = book == null ? null : book.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return new JSONObject();
        }
        // A sheet named after the template number is preferred, otherwise the first key in the
        // sheets object is used; number "R01" with sheets "Sheet1" and "R01" picks "R01".
        return sheets.containsKey(number) ? sheets.getJSONObject(number)
            : sheets.getJSONObject(sheets.keySet().iterator().next());
    }

    /**
     * 模板（填报版本）的区域设置，带模板编码和报表类型
     */
    public List<ReportCacheDto> queryAreasByNumber(String number) {
        DynamicObject rptTpl = queryByNumber(number);
        DynamicObject entry = queryFillEntry(number);
        if (entry == null) {
            // A missing template or a template without version entries yields an empty list.
            return new java.util.ArrayList<>();
        }
        // Areas are linked to the version entry by repentryid, so areas saved under other versions
        // are not returned.
        return Arrays.stream(AREA_HELPER.query("id,reportconfid,repentryid,areatype,areapoint",
            new QFilter[] {new QFilter("repentryid", QCP.equals, entry.getPkValue())})).map(row -> {
                AreaSettingDto dto = new AreaSettingDto("soehrr_rpttplarea");
                // dyConvert fills the dto from the row, and setRptTpl adds the template number and
                // report type.
                dto.dyConvert(row);
                dto.setRptTpl(number, rptTpl.getString("rpttype"));
                return dto;
            }).collect(Collectors.toList());
    }

    /**
     * 模板（填报版本）的校验规则
     */
    public DynamicObject[] queryValidatorsByNumber(String number) {
        DynamicObject entry = queryFillEntry(number);
        // Rules use the same repentryid link as the areas, and no version means no rules.
        return entry == null ? new DynamicObject[0] : VALIDATOR_HELPER.query(
            "point,comparator,tarvalue,checklevel,name", new QFilter[] {new QFilter("repentryid", QCP.equals, entry.getPkValue())});
    }
}
