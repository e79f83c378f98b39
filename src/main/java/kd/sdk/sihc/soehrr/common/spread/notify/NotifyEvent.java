/*
 * Carries an action name and a parameter from the source to listeners. A before-listener can set
 * cancel, or place a replacement value in checkParam for the handler to read.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

import java.util.EventObject;

import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;

/**
 * 表格事件：来源（SheetManager）、事件名和参数（单元格、选择器、提交的数据）；
 * 处理前的监听器可以取消事件，或经 checkParam 替换要写入的值
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ActionNameEnum actionName;

    /**
     * Transient, so param and checkParam are not kept when the event is serialised; a deserialised
     * event has null for both.
     */
    private final transient Object param;

    /**
     * False until a listener sets it.
     */
    private boolean cancel;

    private transient Object checkParam;

    public NotifyEvent(Object source, ActionNameEnum actionName, Object param) {
        super(source);
        this.actionName = actionName;
        this.param = param;
    }

    public ActionNameEnum getActionName() {
        return actionName;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }
}
