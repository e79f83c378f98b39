/*
 * Keeps two EnumMaps from action name to listener, one for before and one for after. Registering
 * an action again replaces its listener, and lookups return null when none is registered.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

import java.util.EnumMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;

/**
 * 表格事件监听链：每个事件在处理前、处理后各有至多一个监听器，后注册的替换先注册的
 */
public class SpreadEventChain {

    /**
     * EnumMap.put throws NullPointerException for a null key, so registering needs a non-null
     * action name.
     */
    private final Map<ActionNameEnum, NotifyListener> before = new EnumMap<>(ActionNameEnum.class);

    private final Map<ActionNameEnum, NotifyListener> after = new EnumMap<>(ActionNameEnum.class);

    public boolean containsBeforeActionName(ActionNameEnum name) {
        return before.containsKey(name);
    }

    public boolean containsAfterActionName(ActionNameEnum name) {
        return after.containsKey(name);
    }

    /**
     * isBefore chooses the map; the result is null when no listener is registered.
     */
    public NotifyListener getListener(boolean isBefore, ActionNameEnum name) {
        return isBefore ? before.get(name) : after.get(name);
    }

    public void registerBeforeEvent(ActionNameEnum name, NotifyListener listener) {
        before.put(name, listener);
    }

    public void registerAfterEvent(ActionNameEnum name, NotifyListener listener) {
        after.put(name, listener);
    }

    /**
     * Returns the removed listener, or null when there was none.
     */
    public NotifyListener unregisterBeforeEvent(ActionNameEnum name) {
        return before.remove(name);
    }

    public NotifyListener unregisterAfterEvent(ActionNameEnum name) {
        return after.remove(name);
    }
}
