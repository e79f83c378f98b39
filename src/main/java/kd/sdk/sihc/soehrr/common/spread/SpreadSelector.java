/*
 * Describes a rectangular cell range by zero-based, inclusive start and end, with row and column
 * counts and the client's selection list. It turns the range into Excel positions through
 * ExcelUtils. Equality and hash use only the four corners, so it can key a map regardless of
 * counts or selections.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.sdk.sihc.soehrr.common.util.ExcelUtils;

/**
 * 选中的区域：起止行列（从 0 开始，含端点）、选中的行数列数，及前端的多选区域。
 * 相同起止行列的选择器相等（用作 Map 的键）
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;

    private final int startCol;

    private final int endRow;

    private final int endCol;

    private final int rowCount;

    private final int colCount;

    /** 前端的多选区域 [{row, col, rowCount, colCount}] */
    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        // Counts are derived inclusively: (1,4)-(3,5) gives 3 rows and 2 columns.
        this(startRow, startCol, endRow, endCol, endRow - startRow + 1, endCol - startCol + 1);
    }

    /**
     * Counts are stored as given and not checked against the corners.
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol, int rowCount, int colCount) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

    /**
     * 区域的位置，如 "E2:F4"；单个单元格为 "E2"
     */
    public String getRect() {
        // Corners (col 4, row 1) and (col 5, row 3) give "E2" and "F4", so "E2:F4"; when start
        // equals end, only "E2".
        String start = ExcelUtils.xy2Pos(startCol, startRow);
        String end = ExcelUtils.xy2Pos(endCol, endRow);
        return start.equals(end) ? start : start + ":" + end;
    }

    /**
     * 区域设置的位置（areapoint），总是 "起:止"，如 "E2:F4"、"E2:E2"
     */
    public String getAreaPointStr() {
        // Unlike getRect, a single cell still gives both ends, as in "E2:E2".
        return ExcelUtils.xy2Pos(startCol, startRow) + ":" + ExcelUtils.xy2Pos(endCol, endRow);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpreadSelector)) {
            return false;
        }
        SpreadSelector other = (SpreadSelector) o;
        // rowCount, colCount and selections are ignored, so selectors that differ only in those
        // are equal and hash the same.
        return startRow == other.startRow && startCol == other.startCol && endRow == other.endRow
            && endCol == other.endCol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startRow, startCol, endRow, endCol);
    }

    @Override
    public String toString() {
        // For example "(1,4)-(3,5) E2:F4".
        return "(" + startRow + "," + startCol + ")-(" + endRow + "," + endCol + ") " + getRect();
    }
}
