/*
 * Command getFormula sending one map that holds the callback method name under
 * SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD's key; only the derived front-end method name
 * differs from GetSpreadJsonCommand.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;

/**
 * 取公式：前端把各单元格公式回传给插件的 spreadCallBack，方法名为 callBackMethod
 */
public class GetFormulaCommand extends SpreadCommand {

    public GetFormulaCommand(String callBackMethod) {
        super(MapInitHelper.ofMap(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k(), callBackMethod));
    }
}
