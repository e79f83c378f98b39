package kd.sdk.sihc.soehrr.business.spread;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * 调用前端表格的方法，每个方法向表格控件发一次调用
 */
public final class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /**
     * 更新单元格的值
     *
     * @param values [{r, c, v}]
     */
    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> values) {
        proxy.invokeControlMethod(spreadKey, "updateValue", values);
    }

    /**
     * 锁定工作表
     *
     * @param lockSheetMap {"si": [工作表序号]}
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> lockSheetMap) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", lockSheetMap);
    }
}
