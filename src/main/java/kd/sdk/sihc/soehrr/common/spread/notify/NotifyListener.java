/*
 * A single callback taking a NotifyEvent, so a lambda can be registered as a listener.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * 表格事件监听器
 */
public interface NotifyListener {
    void doNotify(NotifyEvent event);
}
