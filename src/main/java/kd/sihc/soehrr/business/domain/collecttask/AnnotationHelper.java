/*
 * Strips comments from a workbook JSON in place: either the comment marks of each sheet, or the
 * comment on each cell of each sheet's data table.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

/**
 * 工作簿 json 中的批注：各表的批注标记（comments）和单元格上的数据类批注（comment）
 */
public class AnnotationHelper {

    private AnnotationHelper() {
    }

    /**
     * 删除各表的批注标记
     */
    public static void deleteMark(JSONObject spreadJson) {
        // Every value under sheets must be a JSON object, or the cast fails.
        sheets(spreadJson).values().forEach(sheet -> ((JSONObject) sheet).remove("comments"));
    }

    /**
     * 删除各单元格的数据类批注
     */
    public static void deleteDataClassComment(JSONObject spreadJson) {
        for (Object sheet : sheets(spreadJson).values()) {
            JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            JSONObject table = data == null ? null : data.getJSONObject("dataTable");
            if (table != null) {
                // dataTable maps rows to cell maps; both levels must be JSON objects for the casts
                // to hold.
                table.values().forEach(row -> ((JSONObject) row).values().forEach(cell -> ((JSONObject) cell).remove("comment")));
            }
        }
    }

    private static JSONObject sheets(JSONObject spreadJson) {
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        // A workbook without sheets gets an empty object, so both methods then change nothing.
        return sheets == null ? new JSONObject() : sheets;
    }
}
