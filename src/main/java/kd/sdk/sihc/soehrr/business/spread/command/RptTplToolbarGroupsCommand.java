/*
 * Command rptTplToolbarGroups sending the whole group-name list as its one argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 报表模板（报表设置页）工具条显示的分组
 */
public class RptTplToolbarGroupsCommand extends SpreadCommand {

    public RptTplToolbarGroupsCommand(List<String> groups) {
        super(groups);
    }
}
