/*
 * Command setBtnVis with the visibility flag, boxed, as its only argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 显示或隐藏表格自带的保存按钮和删除工作表按钮
 */
public class SetBtnVisCommand extends SpreadCommand {

    public SetBtnVisCommand(boolean visible) {
        super(visible);
    }
}
