/*
 * Resolves a sheet's report settings through the invoker: DTOs cached on the invoker win;
 * otherwise the three setting services are queried by the version entry being edited for the
 * sheet's template. The area getters and clearRptConfs all go through getRptConfs, so they read
 * the same source. Callers use the single instance from ins().
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;

/**
 * 工作表的报表设置（区域、自动取数区域、校验规则）：工作表名为报表模板编码，设置属于该模板正在编辑的版本分录。
 * 页面缓存了本表设置时（填报任务）取缓存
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
     * 报表设置的各类服务
     */
    public static List<RptConfService> rptConfServices() {
        // A new list is built on every call, and its order (areas, auto areas, validators) is the
        // order of the DTOs in getRptConfs.
        return Arrays.asList(RptTplAreaService.ins(), RptTplAutoAreaService.ins(), RptTplValidatorService.getInstance());
    }

    /**
     * 工作表对应模板正在编辑的版本分录，没有时为 0
     */
    public long getRepEntryId(CacheObjInvoker invoker) {
        return invoker == null ? 0L : RptTplService.getInstance().getNowEditEntryId(invoker.getSheetName());
    }

    /**
     * 工作表的全部报表设置（页面缓存的，或模板正在编辑的版本的）
     */
    public List<ReportCacheDto> getRptConfs(CacheObjInvoker invoker) {
        // A non-null cached list is returned as is, even when empty, so no query runs on a page
        // that caches its settings.
        if (invoker != null && invoker.getCacheDtos() != null) {
            return invoker.getCacheDtos();
        }
        long entryId = getRepEntryId(invoker);
        // An entry id of 0 comes from a null invoker or a template with no version being edited,
        // and it yields an empty list instead of a query.
        if (entryId == 0L) {
            return Collections.emptyList();
        }
        List<ReportCacheDto> dtos = new ArrayList<>();
        for (RptConfService service : rptConfServices()) {
            dtos.addAll(service.queryRptTplConfByEntryIds(Collections.singletonList(entryId)));
        }
        return dtos;
    }

    public boolean hasAnyRptConf(CacheObjInvoker invoker) {
        return !getRptConfs(invoker).isEmpty();
    }

    /**
     * 工作表的区域（含自动取数区域）
     */
    public List<AreaSettingDto> getAreas(CacheObjInvoker invoker) {
        // Keeps only AreaSettingDto instances, so other kinds of setting drop out.
        return getRptConfs(invoker).stream().filter(AreaSettingDto.class::isInstance).map(AreaSettingDto.class::cast)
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
        // Types are tried in FILL_OR_TOTAL order, and the first area of the first type present
        // wins: with one fill area and one total-summary area, the fill area is returned.
        return FILL_OR_TOTAL.stream().map(type -> areas.stream().filter(a -> a.getAreaSetting() == type).findFirst()
            .orElse(null)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * 删除工作表的全部报表设置
     */
    public void clearRptConfs(CacheObjInvoker invoker) {
        // Deletes by the ids of the DTOs found, so DTOs cached on the invoker are removed from
        // their entities too.
        RptConfService.deleteAll(rptConfServices(), getRptConfs(invoker));
    }
}
