/*
 * Command setWorkbookOptionsSample with the option flag, boxed, as its only argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 表样设计页的工作簿选项
 */
public class SetWorkbookOptionsSampleCommand extends SpreadCommand {

    public SetWorkbookOptionsSampleCommand(boolean option) {
        super(option);
    }
}
