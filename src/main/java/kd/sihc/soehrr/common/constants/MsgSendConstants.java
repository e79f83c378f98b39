package kd.sihc.soehrr.common.constants;

/**
 * 消息发送页面常量
 */
public interface MsgSendConstants {
}
