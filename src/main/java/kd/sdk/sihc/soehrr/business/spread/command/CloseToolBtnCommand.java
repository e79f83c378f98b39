/*
 * Argument-free command that the base class sends as front-end method closeToolBtn.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 关闭编辑器的工具条
 */
public class CloseToolBtnCommand extends SpreadCommand {

    public CloseToolBtnCommand() {
    }
}
