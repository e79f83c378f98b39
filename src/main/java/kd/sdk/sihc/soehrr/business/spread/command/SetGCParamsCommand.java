/*
 * Argument-free command sent to the front end as method setGCParams.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 设置表格引擎参数
 */
public class SetGCParamsCommand extends SpreadCommand {

    public SetGCParamsCommand() {
    }
}
