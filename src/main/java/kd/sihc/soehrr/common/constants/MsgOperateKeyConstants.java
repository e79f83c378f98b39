package kd.sihc.soehrr.common.constants;

/**
 * 消息发送页面操作标识常量
 */
public interface MsgOperateKeyConstants {
}
