package kd.sihc.soehrr.business.domain.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 工作表的报表设置（区域等）：工作表名为报表模板编码。页面缓存了本表设置时（填报任务）取缓存，否则取模板的设置
 */
public class RepCacheService {

    private static final RepCacheService INSTANCE = new RepCacheService();

    /** 填报区的优先顺序：动态填报区（明细表）、填报区、罗列汇总区 */
    private static final List<AreaSettingEnum> FILL_OR_TOTAL =
        Arrays.asList(AreaSettingEnum.DYNAMIC, AreaSettingEnum.FILL, AreaSettingEnum.TOTAL_SUMMARY);

    public static RepCacheService ins() {
        return INSTANCE;
    }

    /**
     * 工作表的区域
     */
    public List<AreaSettingDto> getAreas(CacheObjInvoker invoker) {
        if (invoker == null) {
            return new java.util.ArrayList<>();
        }
        List<ReportCacheDto> dtos = invoker.getCacheDtos() != null ? invoker.getCacheDtos()
            : ServiceFactory.getService(RptTplQueryService.class).queryAreasByNumber(invoker.getSheetName());
        return dtos.stream().filter(AreaSettingDto.class::isInstance).map(AreaSettingDto.class::cast)
            .collect(Collectors.toList());
    }

    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum type) {
        return getAreas(invoker).stream().filter(area -> area.getAreaSetting() == type).collect(Collectors.toList());
    }

    /**
     * 工作表的填报区（明细表为动态填报区；没有填报区时为罗列汇总区），没有时为 null
     */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        List<AreaSettingDto> areas = getAreas(invoker);
        return FILL_OR_TOTAL.stream().map(type -> areas.stream().filter(a -> a.getAreaSetting() == type).findFirst()
            .orElse(null)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
