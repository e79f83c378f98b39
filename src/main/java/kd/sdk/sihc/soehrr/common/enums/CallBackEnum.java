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
    OPEN_FORMULA_JSON("openFormulaJson"),
    /** 填报任务：上一张工作表 */
    PREVIOUS_STEP("previousStep"),
    /** 填报任务：下一张工作表 */
    NEXT_STEP("nextStep"),
    /** 填报任务：保存工作簿 */
    SAVE_FILL_TASK_SPREAD_DATA("saveFillTaskSpreadData"),
    /** 填报任务：保存并上报 */
    SAVE_And_SUBMIT_SPREAD_DATA("saveAndSubmitSpreadData"),
    /** 填报任务：校验（调试） */
    FILLTASK_AUDIT_REPORT("fillTaskAuditReport"),
    /** 填报任务：数据校验 */
    FILL_CHECKRULE_BUTTON("fillCheckRuleButton"),
    /** 填报任务：引用汇总数据 */
    FILLTASK_IMPORT_DATA("fillTaskImportData"),
    /** 填报任务：取 json 后打回 */
    AFTER_GETJSON_TOREPULSE("afterGetJsonToRepulse");

    private final String m;

    CallBackEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
