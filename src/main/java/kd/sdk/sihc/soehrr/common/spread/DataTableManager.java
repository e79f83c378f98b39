/*
 * Wraps one sheet node of the workbook json and hands out Cell objects for its
 * data.dataTable[row][col] entries. getCell caches each Cell under "row,col", so edits build up in
 * memory until flush writes them back into the node, creating json only for non-empty cells.
 * shiftRows flushes and drops the cache before rewriting row keys, because cached cells would
 * otherwise point at old rows. The sheet's report cache list is kept here as well and is read back
 * through getInvoker.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;

/**
 * 一个工作表的数据：工作簿 json 中该表的节点，单元格在 data.dataTable["行"]["列"] 下
 */
public class DataTableManager {

    /** 未设置行数、列数时表格的默认值 */
    private static final int DEFAULT_ROW_COUNT = 200;

    /**
     * Used when the sheet json has no columnCount; with both defaults a sheet spans rows 0-199 and
     * columns 0-19.
     */
    private static final int DEFAULT_COL_COUNT = 20;

    private String sheetName;

    /**
     * The object held in the workbook's sheets map, so every write here changes the workbook that
     * SheetManager serialises.
     */
    private final JSONObject sheet;

    /** 已取出的单元格，写缓存时写回 json */
    private final Map<String, Cell> cells = new LinkedHashMap<>();

    /** 页面缓存的本表报表设置，没有时为 null */
    private List<ReportCacheDto> cacheDtos;

    DataTableManager(String sheetName, JSONObject sheet) {
        this.sheetName = sheetName;
        this.sheet = sheet;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * 本表报表缓存的调用者
     */
    public CacheObjInvoker getInvoker() {
        // A fresh invoker is built on each call from the current name and list, so a later rename
        // or setCacheDtos is not seen by invokers already handed out.
        return new CacheObjInvoker(sheetName, cacheDtos);
    }

    List<ReportCacheDto> getCacheDtos() {
        return cacheDtos;
    }

    /**
     * 把本表的报表设置缓存在页面上（随工作簿写入页面缓存）
     */
    public void setCacheDtos(List<ReportCacheDto> cacheDtos) {
        this.cacheDtos = cacheDtos;
    }

    /**
     * 行 row 起的单元格下移 count 行（count 为负时上移，删去 row 起的 -count 行），行数随之增减
     */
    void shiftRows(int row, int count) {
        // Flush first so pending edits reach the json before rows move; clearing then drops cells
        // that are keyed by the old row numbers.
        flush();
        cells.clear();
        JSONObject data = sheet.getJSONObject("data");
        JSONObject table = data == null ? null : data.getJSONObject("dataTable");
        if (table != null) {
            // A LinkedHashMap keeps the rows in the order they were read.
            JSONObject shifted = new JSONObject(new LinkedHashMap<>());
            for (String key : table.keySet()) {
                int r = Integer.parseInt(key);
                // Rows above the shift point keep their key.
                if (r < row) {
                    shifted.put(key, table.get(key));
                } else if (r >= row - Math.min(count, 0)) {
                    shifted.put(String.valueOf(r + count), table.get(key));
                }
            }
            data.put("dataTable", shifted);
        }
        // A missing rowCount counts as 200, so inserting 5 rows into such a sheet stores 205.
        int rowCount = sheet.containsKey("rowCount") ? sheet.getIntValue("rowCount") : DEFAULT_ROW_COUNT;
        sheet.put("rowCount", rowCount + count);
    }

    void rename(String newName) {
        sheetName = newName;
        sheet.put("name", newName);
    }

    JSONObject getSheet() {
        return sheet;
    }

    /**
     * 表内的单元格，表外（行列为负或超出行数、列数）为 null
     */
    Cell getCell(int row, int col) {
        // Bounds are read on every call, so a rowCount changed by shiftRows takes effect at once.
        int rowCount = sheet.containsKey("rowCount") ? sheet.getIntValue("rowCount") : DEFAULT_ROW_COUNT;
        int colCount = sheet.containsKey("columnCount") ? sheet.getIntValue("columnCount") : DEFAULT_COL_COUNT;
        if (row < 0 || col < 0 || row >= rowCount || col >= colCount) {
            return null;
        }
        // computeIfAbsent returns the same Cell on repeated calls, so a setValue on it is kept
        // until flush. A missing json node yields a blank Cell without creating any json.
        return cells.computeIfAbsent(row + "," + col, k -> {
            JSONObject node = node(String.valueOf(row), String.valueOf(col), false);
            return node == null ? new Cell(null, null) : new Cell(node.get("value"), node.getString("formula"));
        });
    }

    /**
     * 把取出的单元格写回 json
     */
    void flush() {
        cells.forEach((key, cell) -> {
            String[] rc = key.split(",");
            // For an empty cell no node is created. If a node already exists, both keys are
            // removed and the now-empty node remains.
            boolean empty = cell.getValue() == null && cell.getFormula() == null;
            JSONObject node = node(rc[0], rc[1], !empty);
            // Only an empty cell with no existing node gets here, and there is nothing to write.
            if (node == null) {
                return;
            }
            put(node, "value", cell.getValue());
            put(node, "formula", cell.getFormula());
        });
    }

    /**
     * A null value removes the key instead of storing a json null.
     */
    private static void put(JSONObject node, String key, Object value) {
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
    }

    /**
     * Walks data, dataTable, row and column in turn. With create false it returns null at the
     * first missing level; with create true it adds an empty object for each missing level.
     */
    private JSONObject node(String row, String col, boolean create) {
        JSONObject parent = sheet;
        for (String key : new String[] {"data", "dataTable", row, col}) {
            JSONObject child = parent.getJSONObject(key);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = new JSONObject();
                parent.put(key, child);
            }
            parent = child;
        }
        return parent;
    }
}
