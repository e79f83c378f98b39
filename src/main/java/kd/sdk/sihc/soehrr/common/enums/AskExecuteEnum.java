/*
 * Two toolbar actions, each carrying the executor method name that getM returns, such as deleteRow
 * for DELETE_ROW.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * 表格工具栏询问执行的动作（getM 为执行器的方法名）
 */
public enum AskExecuteEnum {
    /** 删除行：参数为要删除的行号 */
    DELETE_ROW("deleteRow"),
    /** 插入行：参数 {"count": 行数}，插在选中行之前 */
    INSERT_ROW("insertRow");

    private final String m;

    AskExecuteEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
