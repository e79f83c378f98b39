package kd.sihc.soehrr.common.utils;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 页面工具
 */
public final class SoeHrrPageUtils {

    private SoeHrrPageUtils() {
    }

    /**
     * 已保存单据的编辑状态：已启用的只能查看，未启用的编码不可修改
     */
    public static void setViewEditAfterOperation(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        if ("1".equals(data.getString("enable"))) {
            view.setStatus(OperationStatus.VIEW);
        } else {
            view.setEnable(Boolean.FALSE, "number");
        }
    }
}
