/*
 * Command hideRbForConfig that sends the type string and the hide flag as two arguments.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * 隐藏（或显示）某类页面的配置菜单，默认隐藏
 */
public class HideRbForConfigCommand extends SpreadCommand {

    private final String type;

    private boolean hide = true;

    public HideRbForConfigCommand(String type) {
        this.type = type;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /**
     * The arguments are built at send time, so setHide must run before the command is sent.
     */
    @Override
    protected Object[] getArgs() {
        return new Object[] {type, hide};
    }
}
