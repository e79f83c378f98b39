/*
 * Command setActiveSheet with the target sheet's name as its only argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 切换到指定工作表
 */
public class SetActiveSheetCommand extends SpreadCommand {

    public SetActiveSheetCommand(String sheetName) {
        super(sheetName);
    }
}
