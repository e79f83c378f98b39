/*
 * Runs a toolbar callback from the sample sheet page. It reads islocksample from the parent form
 * and shows a tip when the flag is TRUE. Otherwise it forwards the callback's method name and
 * parameters to the spread control's "execute" method.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * 表样页工具条的询问执行：表样未锁定时让前端执行该操作，已锁定时提示
 */
public class RptTplToolBarAskExecutor {

    private static final RptTplToolBarAskExecutor INSTANCE = new RptTplToolBarAskExecutor();

    public static RptTplToolBarAskExecutor ins() {
        return INSTANCE;
    }

    public void invokeMethod(SpreadCBackParam cbParam, SpreadModelParam param, AbstractFormPlugin plugin) {
        IFormView rptTplView = param.getView().getParentView();
        // A missing parent view, or a null or false flag, counts as unlocked.
        if (rptTplView != null && Boolean.TRUE.equals(rptTplView.getModel().getValue("islocksample"))) {
            param.getView().showTipNotification(ResManager.loadKDString("表样已锁定，请先修改表样。",
                "RptTplToolBarAskExecutor_0", "sihc-soehrr-business"));
            return;
        }
        param.getProxy().invokeControlMethod(param.getSpreadKey(), "execute", cbParam.getMethodName(),
            cbParam.getSpreadParam());
    }
}
