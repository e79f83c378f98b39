/*
 * Collects the failed validation checks of a fill task as ordered string maps and grades the whole
 * set into one of three outcomes.
 */
package kd.sihc.soehrr.business.application.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 填报任务的校验结果：未通过的校验，每条为 {"sheet": 工作表, "cell": "行:列"（从 0 开始）, "level": 校验级别, "error": 说明}
 */
public class ReportVerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 有强校验未通过，不可上报 */
    public static final int INVALID = 0;

    /** 只有弱校验未通过，确认后可上报 */
    public static final int CONFIRM = 1;

    /** 校验通过 */
    public static final int VALID = 2;

    private final List<Map<String, String>> errors = new ArrayList<>();

    /**
     * Each call appends a new entry, even for a cell already reported; the cell is written as
     * "row:col", so row 3, column 5 becomes "3:5".
     */
    public void addError(String sheet, int row, int col, String level, String error) {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("sheet", sheet);
        map.put("cell", row + ":" + col);
        map.put("level", level);
        map.put("error", error);
        errors.add(map);
    }

    /**
     * Returns the live list, so entries a caller adds to it also count in isValid.
     */
    public List<Map<String, String>> getErrors() {
        return errors;
    }

    /**
     * INVALID（0）有强校验未通过；CONFIRM（1）只有弱校验未通过；VALID（2）全部通过
     */
    public int isValid() {
        // Strong entries are checked first, so one strong entry among many weak ones still gives
        // INVALID; an empty list gives VALID.
        if (errors.stream().anyMatch(e -> ReportVerApplicationService.LEVEL_STRONG.equals(e.get("level")))) {
            return INVALID;
        }
        return errors.isEmpty() ? VALID : CONFIRM;
    }
}
