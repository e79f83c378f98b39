/*
 * Holds a proxy, a spread key and an ordered command list. On call it sends them all as one
 * batchInvoke whose argument is the list of each command's toBatchItem map, in list order. The two
 * factories differ only in taking the proxy and key directly or from a SpreadModelParam.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * 把多条命令按顺序一次发给前端表格（前端方法 batchInvoke）
 */
public class SpreadBatchInvoker {

    private final IClientViewProxy proxy;

    private final String spreadKey;

    private final List<SpreadCommand> commands;

    private SpreadBatchInvoker(IClientViewProxy proxy, String spreadKey, List<SpreadCommand> commands) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
        this.commands = commands;
    }

    public static SpreadBatchInvoker getInstance(IClientViewProxy proxy, String spreadKey, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(proxy, spreadKey, commands);
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam param, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(param.getProxy(), param.getSpreadKey(), commands);
    }

    public void call() {
        // An empty command list still sends batchInvoke, with an empty list as its argument.
        proxy.invokeControlMethod(spreadKey, "batchInvoke",
            commands.stream().map(SpreadCommand::toBatchItem).collect(Collectors.toList()));
    }
}
