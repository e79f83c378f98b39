/*
 * Area types, each with its stored areatype code, display name and background colour; getByValue
 * maps a stored code back to its constant.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * 报表区域类型：值为区域设置的 areatype，颜色为区域在表格中的底色（图例）
 */
public enum AreaSettingEnum {
    /** 填报区 */
    FILL("1", "填报区", "#DDEBF7"),
    /** 动态填报区：罗列汇总时行可扩展的填报区 */
    DYNAMIC("2", "动态填报区", "#E2EFDA"),
    /** 罗列汇总区 */
    TOTAL_SUMMARY("3", "罗列汇总区", "#FFF2CC"),
    /** 锁定区 */
    LOCK("4", "锁定区", "#EDEDED"),
    /** 系统自动取数区：按分析对象的行列指标取数 */
    SYS_AUTO_NUM("5", "自动取数区", "#FCE4D6"),
    /** 计算区：由公式算出，不可填报 */
    CAL("6", "计算区", "#F8CBAD");

    private final String value;

    private final String name;

    /**
     * Hex RGB colour string such as #DDEBF7.
     */
    private final String color;

    AreaSettingEnum(String value, String name, String color) {
        this.value = value;
        this.name = name;
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Linear scan over the constants: getByValue("5") returns SYS_AUTO_NUM, while an unknown or
     * null code returns null.
     */
    public static AreaSettingEnum getByValue(String value) {
        for (AreaSettingEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
