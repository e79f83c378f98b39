/*
 * Loads a workbook json, compressed or plain, builds one DataTableManager per sheet in index
 * order, and tracks the current sheet by name, which getCell, addRows and deleteRows act on. Edits
 * stay in cached cells, so setSheetCache and getCompressJson flush every table before serialising.
 * setSheetCache and getSheetFromJsonStr form a round trip through the page cache that includes
 * each sheet's report cache list. Sheets are found by name with a linear search, so a rename must
 * go through updateSheetName to keep the json key, the sheet's name field and the table in step.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 服务端的工作簿模型：前端表格的工作簿 json，工作表按 index 排序，当前工作表上读写单元格。
 * 页面缓存 spread_table_data_cache 中存 {"sheetName": 当前工作表, "spreadJson": 压缩的工作簿 json}，
 * 有各表缓存的报表设置时另存 "cacheDtos"
 */
public class SheetManager {

    private static final String CACHE_KEY = "spread_table_data_cache";

    private final JSONObject workbook;

    private final List<DataTableManager> dataTableManagers = new ArrayList<>();

    private String sheetName;

    /**
     * @param sheetName 当前工作表；为 null 时取选中的（否则第一个）工作表；工作簿中没有此表时，选中的工作表改名为它
     * @param compressJson 工作簿 json（压缩或不压缩）
     */
    public SheetManager(String sheetName, String compressJson) {
        // uncompressJson returns plain json text unchanged, so both forms parse here; a null parse
        // result gives an empty workbook.
        JSONObject json = JSON.parseObject(GzipTools.uncompressJson(compressJson));
        this.workbook = json == null ? new JSONObject() : json;
        JSONObject sheets = workbook.getJSONObject("sheets");
        if (sheets == null) {
            sheets = new JSONObject();
            workbook.put("sheets", sheets);
        }
        String selected = null;
        // The selected sheet is the first one in json key order with isSelected true, found before
        // the list is sorted.
        for (String name : sheets.keySet()) {
            JSONObject sheet = sheets.getJSONObject(name);
            dataTableManagers.add(new DataTableManager(name, sheet));
            if (selected == null && sheet.getBooleanValue("isSelected")) {
                selected = name;
            }
        }
        // A sheet without index counts as 0, and List.sort is stable, so ties keep json key order.
        dataTableManagers.sort(Comparator.comparingInt(t -> t.getSheet().getIntValue("index")));
        // When no sheet is flagged, the sheet with the lowest index becomes current.
        if (selected == null && !dataTableManagers.isEmpty()) {
            selected = dataTableManagers.get(0).getSheetName();
        }
        this.sheetName = sheetName == null ? selected : sheetName;
        // Example: "RT01" is requested but the workbook holds only a selected "Sheet1", so
        // "Sheet1" is renamed "RT01" and the requested name resolves. In an empty workbook
        // selected is null, and getCell then returns null.
        if (sheetName != null && table(sheetName) == null && selected != null) {
            updateSheetName(selected, sheetName);
        }
    }

    /**
     * 从页面缓存的值恢复
     */
    public static SheetManager getSheetFromJsonStr(String jsonStr) {
        JSONObject cache = JSON.parseObject(jsonStr);
        SheetManager sheetManager = new SheetManager(cache.getString("sheetName"), cache.getString("spreadJson"));
        // "cacheDtos" is written only when some sheet has settings; each table takes its own list
        // from the map, or null when its name has no entry.
        if (cache.getString("cacheDtos") != null) {
            HashMap<String, List<ReportCacheDto>> dtos = GzipTools.deSerializedBytes(cache.getString("cacheDtos"));
            sheetManager.dataTableManagers.forEach(t -> t.setCacheDtos(dtos.get(t.getSheetName())));
        }
        return sheetManager;
    }

    /**
     * 当前工作表的单元格，行列从 0 开始；表外为 null
     */
    public Cell getCell(int row, int col) {
        // Null when the current sheet name matches no table.
        DataTableManager table = table(sheetName);
        return table == null ? null : table.getCell(row, col);
    }

    /**
     * 切换当前工作表，工作簿中没有此表时不切换
     */
    public void selectSheet(String name) {
        // An unknown or null name leaves the current sheet as it was.
        if (table(name) != null) {
            this.sheetName = name;
        }
    }

    /**
     * 工作表改名
     */
    public void updateSheetName(String oldName, String newName) {
        DataTableManager table = table(oldName);
        if (table == null) {
            return;
        }
        JSONObject sheets = workbook.getJSONObject("sheets");
        // Remove then put moves the key to the end of sheets; the table list is ordered by index,
        // so its order does not change.
        sheets.remove(oldName);
        sheets.put(newName, table.getSheet());
        table.rename(newName);
        // Keeps the current sheet pointing at the renamed table.
        if (oldName.equals(sheetName)) {
            sheetName = newName;
        }
    }

    /**
     * 当前工作表的报表缓存调用者
     */
    public CacheObjInvoker getInvoker() {
        return getInvokerByName(sheetName);
    }

    public CacheObjInvoker getInvokerByName(String name) {
        DataTableManager table = table(name);
        return table == null ? null : table.getInvoker();
    }

    /**
     * 各工作表，按 index 排序
     */
    public List<DataTableManager> getDataTableManagers() {
        return dataTableManagers;
    }

    public void setSheetCache(IFormView view) {
        setSheetCache(view.getPageCache());
    }

    /**
     * 写入页面缓存，下次请求由 getSheetFromJsonStr 恢复
     */
    public void setSheetCache(IPageCache pageCache) {
        // Flushing first makes unwritten cell edits part of the stored json.
        dataTableManagers.forEach(DataTableManager::flush);
        JSONObject cache = new JSONObject();
        cache.put("sheetName", sheetName);
        cache.put("spreadJson", GzipTools.compressJson(workbook.toJSONString()));
        HashMap<String, List<ReportCacheDto>> dtos = new HashMap<>();
        // Only sheets with a non-null list are stored; when none has one, the key is left out and
        // the restore step skips it.
        dataTableManagers.stream().filter(t -> t.getCacheDtos() != null)
            .forEach(t -> dtos.put(t.getSheetName(), t.getCacheDtos()));
        if (!dtos.isEmpty()) {
            cache.put("cacheDtos", GzipTools.toByteSerialized(dtos));
        }
        pageCache.put(CACHE_KEY, cache.toJSONString());
    }

    /**
     * 工作簿 json（压缩）
     */
    public String getCompressJson() {
        dataTableManagers.forEach(DataTableManager::flush);
        return GzipTools.compressJson(workbook.toJSONString());
    }

    /**
     * 当前工作表在 row 行前插入 count 行
     */
    public void addRows(int row, int count) {
        // Nothing happens when the current sheet is missing.
        DataTableManager table = table(sheetName);
        if (table != null) {
            table.shiftRows(row, count);
        }
    }

    /**
     * 当前工作表删除 row 行起的 count 行
     */
    public void deleteRows(int row, int count) {
        DataTableManager table = table(sheetName);
        if (table != null) {
            // The count is negated, so deleteRows(3, 2) drops rows 3 and 4 and lowers rowCount by
            // 2.
            table.shiftRows(row, -count);
        }
    }

    /**
     * Compares with equals on the stored name, so a null name never matches.
     */
    private DataTableManager table(String name) {
        for (DataTableManager table : dataTableManagers) {
            if (table.getSheetName().equals(name)) {
                return table;
            }
        }
        return null;
    }
}
