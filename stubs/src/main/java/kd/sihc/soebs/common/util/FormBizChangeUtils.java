// Stand-in for another application's helper: the named properties no longer count as business changes.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormBizChangeUtils {
    private FormBizChangeUtils() {
    }

    public static void setBizChanged(DynamicObject dataEntity, String[] props) {
        for (String prop : props) {
            dataEntity.getDataEntityState().setBizChanged(prop, false);
        }
    }
}
