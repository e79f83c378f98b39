package kd.sdk.sihc.soehrr.common.enums;

/**
 * 设置页返回的报表设置要做的操作
 */
public enum OperateEnum {
    /** 新增（替换选中区域原有的设置） */
    ADD
}
