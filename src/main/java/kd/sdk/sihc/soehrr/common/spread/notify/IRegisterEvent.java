/*
 * Registers and removes one before-listener and one after-listener per action; the unregister
 * methods return a NotifyListener, as SpreadEventChain's matching methods return the removed one.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;

/**
 * 注册、注销表格事件监听器，每个事件在处理前、处理后各一个
 */
public interface IRegisterEvent {
    void registerBeforeEvent(ActionNameEnum name, NotifyListener listener);

    void registerAfterEvent(ActionNameEnum name, NotifyListener listener);

    NotifyListener unregisterBeforeEvent(ActionNameEnum name);

    NotifyListener unregisterAfterEvent(ActionNameEnum name);
}
