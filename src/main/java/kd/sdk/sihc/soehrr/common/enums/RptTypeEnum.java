package kd.sdk.sihc.soehrr.common.enums;

/**
 * 报表类型（模板 rpttype），其值同时是该类型默认的汇总方式（collecttype）
 */
public enum RptTypeEnum {
    /** 统计表：默认汇总求和，可改为罗列汇总 */
    STATISTICS("1"),
    /** 明细表：罗列汇总 */
    DETAIL("2");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
