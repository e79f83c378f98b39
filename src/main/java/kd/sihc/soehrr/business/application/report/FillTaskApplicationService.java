/*
 * Prefixes a template workbook's named styles with the template code and rewrites each reference
 * to a renamed style, both in other styles' parentName and in the first sheet's cells. Renames are
 * collected in a map first, so references are fixed in a second pass whatever order the styles
 * appear in.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 填报任务应用服务。填报任务的工作簿由多个报表模板的工作表合成，各模板的命名样式以模板编码开头，合并时才不会重名
 */
public class FillTaskApplicationService {

    private FillTaskApplicationService() {
    }

    /**
     * 刷新模板工作簿的命名样式：不以模板编码开头的样式改名为“编码_原名”，命名样式之间的 parentName 和模板工作表
     * （第一个工作表）单元格的样式引用（style 为样式名，或 style.parentName）随之改为新名称
     *
     * @param rptTplNumber 模板编码
     * @param namedStyles 工作簿的命名样式
     * @param firstSheet 模板工作表
     */
    public static void refreshParentName(String rptTplNumber, JSONArray namedStyles, JSONObject firstSheet) {
        Map<String, String> renamed = new HashMap<>();
        for (Object item : namedStyles) {
            JSONObject style = (JSONObject) item;
            String name = style.getString("name");
            // startsWith test: with code "RT01", "title" becomes "RT01_title", while "RT01_title"
            // and also "RT01x" stay as they are.
            if (name != null && !name.startsWith(rptTplNumber)) {
                style.put("name", rptTplNumber + "_" + name);
                renamed.put(name, rptTplNumber + "_" + name);
            }
        }
        // With nothing renamed, no reference can be stale.
        if (renamed.isEmpty()) {
            return;
        }
        // Covers every style, prefixed or not, since any of them may name a renamed parent.
        namedStyles.forEach(style -> repointParent((JSONObject) style, renamed));
        JSONObject data = firstSheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        for (Object row : dataTable.values()) {
            for (Object cell : ((JSONObject) row).values()) {
                JSONObject cellJson = (JSONObject) cell;
                Object style = cellJson.get("style");
                // A cell style is either an inline object whose parentName may name a style, or a
                // style name that is replaced outright.
                if (style instanceof JSONObject) {
                    repointParent((JSONObject) style, renamed);
                } else if (style instanceof String && renamed.containsKey(style)) {
                    cellJson.put("style", renamed.get(style));
                }
            }
        }
    }

    private static void repointParent(JSONObject style, Map<String, String> renamed) {
        // Only names found in the map change; any other parent is left alone.
        String parentName = style.getString("parentName");
        if (parentName != null && renamed.containsKey(parentName)) {
            style.put("parentName", renamed.get(parentName));
        }
    }
}
