/*
 * Command setSheetName; the Object cast makes the name array one argument instead of many varargs.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 按顺序设置各工作表的名称
 */
public class SetSheetNameCommand extends SpreadCommand {

    public SetSheetNameCommand(String[] sheetNames) {
        super((Object) sheetNames);
    }
}
