/*
 * Command setCellLink that passes the caller's link map unchanged as its single argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 设置单元格链接：{"si": 工作表, "range": 区域}
 */
public class SetCellLinkCommand extends SpreadCommand {

    public SetCellLinkCommand(Map<String, Object> linkParam) {
        super(linkParam);
    }
}
