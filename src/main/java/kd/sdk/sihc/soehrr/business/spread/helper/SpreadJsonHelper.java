/*
 * Reads workbook json: a compressed string is uncompressed by GzipTools and parsed with fastjson,
 * and sheet names are listed by each sheet's index field.
 */
package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 工作簿 json 的读取
 */
public final class SpreadJsonHelper {

    private SpreadJsonHelper() {
    }

    /**
     * 解压后的工作簿 json
     */
    public static JSONObject getSpreadJsonByUncompress(String compressJson) {
        return JSONObject.parseObject(GzipTools.uncompressJson(compressJson));
    }

    /**
     * 工作表名称，按工作表的 index 排序
     */
    public static List<String> getSheetNameList(JSONObject spreadJson) {
        JSONObject sheets = spreadJson == null ? null : spreadJson.getJSONObject("sheets");
        // A null json, or one without a sheets object, yields an empty list rather than null.
        if (sheets == null) {
            return new ArrayList<>();
        }
        // Sheets {"B":{"index":1},"A":{"index":0}} give [A, B]; a sheet without an index sorts as
        // 0, since getIntValue defaults to 0.
        return sheets.keySet().stream()
            .sorted(Comparator.comparingInt(name -> sheets.getJSONObject(name).getIntValue("index")))
            .collect(Collectors.toList());
    }
}
