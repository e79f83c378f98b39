/*
 * Command setWorkbookOptions4FillTask with the option flag, boxed, as its only argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 填报时的工作簿选项
 */
public class SetWorkbookOptions4FillTaskCommand extends SpreadCommand {

    public SetWorkbookOptions4FillTaskCommand(boolean option) {
        super(option);
    }
}
