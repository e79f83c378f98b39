package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息发送的操作类型：参数 parameteroptype 的取值及其操作名称
 */
public enum MsgSendNameEnum {

    PUBLISH("publish", ResManager.loadKDString("发布", "MsgSendNameEnum_0", "sihc-soehrr-common")),
    TIMED_PUBLISH("timed_publish", ResManager.loadKDString("定时发布", "MsgSendNameEnum_1", "sihc-soehrr-common")),
    URGENT("urgent", ResManager.loadKDString("催办", "MsgSendNameEnum_2", "sihc-soehrr-common")),
    REPULSE("repulse", ResManager.loadKDString("打回", "MsgSendNameEnum_3", "sihc-soehrr-common")),
    ENABLE("enable", ResManager.loadKDString("启用", "MsgSendNameEnum_4", "sihc-soehrr-common"));

    private final String key;

    private final String vlaue;

    MsgSendNameEnum(String key, String vlaue) {
        this.key = key;
        this.vlaue = vlaue;
    }

    public static MsgSendNameEnum valueByKey(String key) {
        for (MsgSendNameEnum item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public String getVlaue() {
        return vlaue;
    }
}
