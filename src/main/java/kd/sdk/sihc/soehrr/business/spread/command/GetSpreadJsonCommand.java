/*
 * Command getSpreadJson with one map argument holding the callback method name under the
 * INVOKEMETHOD key, built exactly as GetFormulaCommand builds its argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;

/**
 * 取工作簿 json：前端把 json 回传给插件的 spreadCallBack，方法名为 callBackMethod
 */
public class GetSpreadJsonCommand extends SpreadCommand {

    public GetSpreadJsonCommand(String callBackMethod) {
        super(MapInitHelper.ofMap(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k(), callBackMethod));
    }
}
