/*
 * Callback that receives the action name once a spread event has been handled.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;

/**
 * 表格事件处理完成后的处理
 */
public interface IAfterEventHandle {
    void afterSpreadEventHandle(ActionNameEnum actionName);
}
