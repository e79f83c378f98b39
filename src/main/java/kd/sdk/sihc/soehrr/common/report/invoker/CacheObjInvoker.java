package kd.sdk.sihc.soehrr.common.report.invoker;

import java.io.Serializable;

/**
 * 一个工作表的报表缓存对象的调用者：按工作表名称定位该表的区域设置等缓存
 */
public class CacheObjInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;

    public CacheObjInvoker(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }
}
