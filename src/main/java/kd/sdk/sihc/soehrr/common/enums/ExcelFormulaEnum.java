package kd.sdk.sihc.soehrr.common.enums;

/**
 * 取数公式的函数：默认公式为函数名加空括号，在公式设置页选择计算区填入括号
 */
public enum ExcelFormulaEnum {
    /** 求和 */
    SUM,
    /** 平均值 */
    AVERAGE,
    /** 最大值 */
    MAX,
    /** 最小值 */
    MIN,
    /** 计数 */
    COUNT;

    public String getFormula() {
        return name() + "()";
    }
}
