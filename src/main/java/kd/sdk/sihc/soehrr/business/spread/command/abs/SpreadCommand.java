/*
 * Base of all front-end commands: it keeps the constructor's argument array and derives the
 * front-end method name from the concrete class name. It either sends one call itself through
 * invokeMethod or hands a method/args map to SpreadBatchInvoker through toBatchItem. Subclasses
 * supply arguments through the constructor or by overriding getArgs.
 */
package kd.sdk.sihc.soehrr.business.spread.command.abs;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * 发给前端表格的一条命令。前端方法名取自类名：XxxCommand 调用前端的 xxx 方法
 */
public abstract class SpreadCommand {

    private final Object[] args;

    protected SpreadCommand(Object... args) {
        this.args = args;
    }

    /**
     * 前端方法名
     */
    protected String getMethodName() {
        // For SetActiveSheetCommand the trailing Command is stripped to give SetActiveSheet, and
        // lowering the first letter yields setActiveSheet.
        String name = getClass().getSimpleName().replaceAll("Command$", "");
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * 前端方法的参数
     */
    protected Object[] getArgs() {
        return args;
    }

    /**
     * 批量发送时的一项：{"method": 方法名, "args": 参数}
     */
    public Map<String, Object> toBatchItem() {
        Map<String, Object> item = new LinkedHashMap<>(2);
        item.put("method", getMethodName());
        item.put("args", getArgs());
        return item;
    }

    public void invokeMethod(SpreadModelParam param) {
        invokeMethod(param.getProxy(), param.getSpreadKey());
    }

    /**
     * 单独发送本命令
     */
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, getMethodName(), getArgs());
    }
}
