/*
 * Lists the message-sending operations, each tying a key from the parameteroptype parameter to its
 * localized operation name, its send-page title and its system message title. valueByKey finds the
 * constant for a key. PUBLISH, TIMED_PUBLISH and ENABLE load the same system message title
 * resource, MsgSendNameEnum_6, so changing that text changes all three. Each string is loaded
 * through ResManager when the constant is built, which happens once, as the enum class
 * initialises.
 */
package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息发送的操作类型：参数 parameteroptype 的取值、操作名称、消息发送页面标题和系统消息标题
 */
public enum MsgSendNameEnum {

    PUBLISH("publish", ResManager.loadKDString("发布", "MsgSendNameEnum_0", "sihc-soehrr-common"),
            ResManager.loadKDString("发布消息", "MsgSendNameEnum_5", "sihc-soehrr-common"),
            ResManager.loadKDString("填报任务发布通知", "MsgSendNameEnum_6", "sihc-soehrr-common")),
    TIMED_PUBLISH("timed_publish", ResManager.loadKDString("定时发布", "MsgSendNameEnum_1", "sihc-soehrr-common"),
            ResManager.loadKDString("定时发布消息", "MsgSendNameEnum_7", "sihc-soehrr-common"),
            ResManager.loadKDString("填报任务发布通知", "MsgSendNameEnum_6", "sihc-soehrr-common")),
    URGENT("urgent", ResManager.loadKDString("催办", "MsgSendNameEnum_2", "sihc-soehrr-common"),
            ResManager.loadKDString("催办消息", "MsgSendNameEnum_8", "sihc-soehrr-common"),
            ResManager.loadKDString("填报任务催办通知", "MsgSendNameEnum_9", "sihc-soehrr-common")),
    REPULSE("repulse", ResManager.loadKDString("打回", "MsgSendNameEnum_3", "sihc-soehrr-common"),
            ResManager.loadKDString("打回消息", "MsgSendNameEnum_12", "sihc-soehrr-common"),
            ResManager.loadKDString("填报任务打回通知", "MsgSendNameEnum_10", "sihc-soehrr-common")),
    ENABLE("enable", ResManager.loadKDString("启用", "MsgSendNameEnum_4", "sihc-soehrr-common"),
            ResManager.loadKDString("启用消息", "MsgSendNameEnum_11", "sihc-soehrr-common"),
            ResManager.loadKDString("填报任务发布通知", "MsgSendNameEnum_6", "sihc-soehrr-common"));

    /**
     * Matched by valueByKey; it has no getter in this enum.
     */
    private final String key;

    /**
     * Short operation name, for example 催办 for URGENT.
     */
    private final String vlaue;

    /** 消息发送页面标题 */
    private final String desc;

    /** 系统消息标题：通知人的xx */
    private final String title;

    MsgSendNameEnum(String key, String vlaue, String desc, String title) {
        this.key = key;
        this.vlaue = vlaue;
        this.desc = desc;
        this.title = title;
    }

    public static MsgSendNameEnum valueByKey(String key) {
        for (MsgSendNameEnum item : values()) {
            // item.key.equals(key) is false for a null or unknown key, so such a key returns null
            // rather than throwing, and callers must handle null.
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public String getVlaue() {
        return vlaue;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }
}
