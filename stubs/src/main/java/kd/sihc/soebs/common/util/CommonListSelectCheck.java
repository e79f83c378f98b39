// Stand-in for another application's list check: an operation needs selected rows.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public interface CommonListSelectCheck {
    default void listSelectCountCheck(IFormView view, BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        evt.setCancel(evt.isCancel() || !selected(view, rows));
    }

    default void listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection rows) {
        args.setCancel(args.isCancel() || !selected(view, rows));
    }

    /** true when rows are selected; otherwise the tip */
    static boolean selected(IFormView view, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonListSelectCheck_0",
                    "sihc-soebs-common"));
            return false;
        }
        return true;
    }
}
