package kd.sdk.sihc.soehrr.common.enums;

/**
 * 前端表格回调插件的方法名（getM），方法名中不含 "_"：回调时以 "方法名_参数" 传参。
 * 取公式、取 json 的回调（GetFormulaCommand / GetSpreadJsonCommand）由前端以 data 回传工作簿 json；
 * 全小写的值同时是操作标识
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
    AFTER_GETJSON_TOREPULSE("afterGetJsonToRepulse"),
    /** 汇总报表：点击汇总单元格后取 json，数据穿透 */
    GET_AFTER_SUMJSON("getAfterSumJson"),
    /** 表样页保存：取表样 json 只保存（也是操作标识和操作参数名） */
    ONLY_SAVE_SAMPLE("onlysavesample"),
    /** 表样页下一步（操作标识） */
    GET_SAMPLE_SPREADJSON("getsamplespreadjson"),
    /** 表样页下一步：取表样公式 */
    GET_SAMPLE_FORMULAS("getSampleFormulas"),
    /** 表样页初始化公式缓存 */
    SAMPLE_INIT_FORMULAS("sampleInitFormulas"),
    /** 设置公式后取表样，写入公式 */
    GET_FORMULA_4SAVESHEET("getFormula4SaveSheet"),
    /** 模板编码修改后取公式 */
    GET_FORMULA("getFormula"),
    /** 修改表样：取公式，清除区域公式 */
    GET_FORMULA_4CLREAR("getFormula4Clear"),
    /** 清除选中的区域 */
    CLEAR_AREA("clearArea"),
    /** 删除选中区域的校验规则 */
    DEL_DATA_CHECK("delDataCheck"),
    /** 设置选中区域的校验规则 */
    SET_VALIDATOR("setValidator"),
    /** 设置选中区域为自动取数区 */
    AUTO_GET_NUM("autoGetNum");

    private final String m;

    CallBackEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
