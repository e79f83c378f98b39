package kd.sdk.sihc.soehrr.common.enums;

/**
 * 表格事件名称，监听器按此注册
 */
public enum ActionNameEnum {
    /** 选中单元格 */
    CELL_SELECT,
    /** 批量修改单元格值（整批） */
    UPDATE_MULVALUE,
    /** 修改一个单元格的值 */
    UPDATE_VALUE,
    /** 批量修改公式（整批） */
    UPDATE_MULFORMULA,
    /** 修改一个单元格的公式 */
    UPDATE_FORMULA
}
