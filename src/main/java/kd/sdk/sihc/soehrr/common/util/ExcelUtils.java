/*
 * Converts zero-based column and row numbers to Excel positions and back.
 */
package kd.sdk.sihc.soehrr.common.util;

/**
 * 单元格坐标与 Excel 位置（如 "A1"）的转换，行列号均从 0 开始
 */
public final class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * 列号、行号转位置：(0,0) 为 "A1"，(27,9) 为 "AB10"
     */
    public static String xy2Pos(int col, int row) {
        StringBuilder letters = new StringBuilder();
        // Bijective base 26: col 27 gives n = 28, so 'B'; then n = 1, so 'A'; the result is "AB".
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            letters.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }

    /**
     * 位置的列号，"AB10" 为 27
     */
    public static int pos2X(String pos) {
        int col = 0;
        // Stops at the first non-letter and upper-cases first, so "ab10" also gives 27.
        for (char ch : pos.trim().toUpperCase().toCharArray()) {
            if (ch < 'A' || ch > 'Z') {
                break;
            }
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }

    /**
     * 位置的行号，"AB10" 为 9
     */
    public static int pos2Y(String pos) {
        // Strips leading letters and parses the rest; when the rest is not an integer,
        // NumberFormatException is thrown.
        return Integer.parseInt(pos.trim().replaceAll("^[A-Za-z]+", "")) - 1;
    }
}
