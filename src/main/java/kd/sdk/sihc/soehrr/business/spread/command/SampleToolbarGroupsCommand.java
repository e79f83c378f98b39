/*
 * Command sampleToolbarGroups; the list of group names is passed as a single argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 表样页工具条显示的分组
 */
public class SampleToolbarGroupsCommand extends SpreadCommand {

    public SampleToolbarGroupsCommand(List<String> groups) {
        super(groups);
    }
}
