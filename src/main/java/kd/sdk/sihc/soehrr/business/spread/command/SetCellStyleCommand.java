/*
 * Command setCellStyle that passes the caller's style map unchanged as its single argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 设置区域样式：{"style": 样式, "range": 区域}
 */
public class SetCellStyleCommand extends SpreadCommand {

    public SetCellStyleCommand(Map<String, Object> styleParam) {
        super(styleParam);
    }
}
