/*
 * Holds a sheet name and, optionally, the report cache list a page stored for that sheet; both are
 * fixed at construction and only read afterwards.
 */
package kd.sdk.sihc.soehrr.common.report.invoker;

import java.io.Serializable;
import java.util.List;

import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 一个工作表的报表缓存对象的调用者：按工作表名称定位该表的区域设置等缓存。
 * 填报任务页面把各表的设置缓存在页面上（可随增删行变化），此时 getCacheDtos 不为 null
 */
public class CacheObjInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;

    private final List<ReportCacheDto> cacheDtos;

    /**
     * With only a name, getCacheDtos returns null, the case where the page holds no cached
     * settings for the sheet.
     */
    public CacheObjInvoker(String sheetName) {
        this(sheetName, null);
    }

    public CacheObjInvoker(String sheetName, List<ReportCacheDto> cacheDtos) {
        this.sheetName = sheetName;
        this.cacheDtos = cacheDtos;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * 页面缓存的本表设置，没有缓存时为 null
     */
    public List<ReportCacheDto> getCacheDtos() {
        return cacheDtos;
    }
}
