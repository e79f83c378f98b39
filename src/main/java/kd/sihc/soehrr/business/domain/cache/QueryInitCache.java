/*
 * Contract for loading one kind of report setting by template version entry ids.
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.List;

import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 按模板版本分录查询一类报表设置（用于初始化、删除和导出设置缓存）
 */
public interface QueryInitCache {

    List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds);
}
