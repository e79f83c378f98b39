/*
 * Maps each period type code that a cycle collection scheme supports (month, quarter, year) to the
 * prefix of its distribution date fields. A linear lookup turns a code back into its constant and
 * gives null for any other code.
 */
package kd.sihc.soehrr.common.enums;

/**
 * 周期采集方案支持的期间类型：期间类型编码及其分发日期字段的前缀
 */
public enum CycleCollectTaskEnum {

    MONTH("M", "month"),

    QUARTER("Q", "quarter"),

    YEAR("Y", "year");

    private final String periodTypeNumber;

    private final String fieldPrefix;

    CycleCollectTaskEnum(String periodTypeNumber, String fieldPrefix) {
        this.periodTypeNumber = periodTypeNumber;
        this.fieldPrefix = fieldPrefix;
    }

    public String getPeriodTypeNumber() {
        return periodTypeNumber;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    /**
     * 按期间类型编码取枚举，不支持的期间类型返回 null
     */
    public static CycleCollectTaskEnum getByPeriodTypeNumber(String number) {
        for (CycleCollectTaskEnum value : values()) {
            // equals is called on the constant's own code, so a null number matches nothing and
            // the lookup ends with null.
            if (value.periodTypeNumber.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
