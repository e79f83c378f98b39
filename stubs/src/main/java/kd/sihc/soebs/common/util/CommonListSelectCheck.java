// Stand-in for another application's list check: an operation needs selected rows.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

public interface CommonListSelectCheck {
    default void listSelectCountCheck(IFormView view, BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonListSelectCheck_0",
                    "sihc-soebs-common"));
            evt.setCancel(true);
        }
    }
}
