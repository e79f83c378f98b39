/*
 * Receives a NotifyEvent once before and once after a spread event is handled.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * 接收表格事件的插件：事件处理前后各通知一次
 */
public interface ISpreadListener {
    void doBeforeNotify(NotifyEvent event);

    void doAfterNotify(NotifyEvent event);
}
