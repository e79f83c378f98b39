package kd.sdk.sihc.soehrr.common.enums;

/**
 * 前端表格回调插件的方法名（getM），方法名中不含 "_"：回调时以 "方法名_参数" 传参
 */
public enum CallBackEnum {
    /** 插入变量 */
    INSERT_VAR("insertVar"),
    /** 表内计算 */
    SHEET_CALC("sheetCalc"),
    /** 跨表计算 */
    CROSS_SHEET_CALC("crossSheetCalc"),
    /** 打开公式设置 */
    OPEN_FORMULA_JSON("openFormulaJson");

    private final String m;

    CallBackEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
