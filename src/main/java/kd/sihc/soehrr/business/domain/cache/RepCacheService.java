package kd.sihc.soehrr.business.domain.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
 * 工作表的报表设置（区域、自动取数区域、校验规则）：工作表名为报表模板编码，设置属于该模板正在编辑的版本分录
 */
public class RepCacheService {

    private static final RepCacheService INSTANCE = new RepCacheService();

    public static RepCacheService ins() {
        return INSTANCE;
    }

    /**
     * 报表设置的各类服务
     */
    public static List<RptConfService> rptConfServices() {
        return Arrays.asList(RptTplAreaService.ins(), RptTplAutoAreaService.ins(), RptTplValidatorService.getInstance());
    }

    /**
     * 工作表对应模板正在编辑的版本分录，没有时为 0
     */
    public long getRepEntryId(CacheObjInvoker invoker) {
        return invoker == null ? 0L : RptTplService.getInstance().getNowEditEntryId(invoker.getSheetName());
    }

    /**
     * 工作表的全部报表设置
     */
    public List<ReportCacheDto> getRptConfs(CacheObjInvoker invoker) {
        long entryId = getRepEntryId(invoker);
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
        return getRptConfs(invoker).stream().filter(AreaSettingDto.class::isInstance).map(AreaSettingDto.class::cast)
            .collect(Collectors.toList());
    }

    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum type) {
        return getAreas(invoker).stream().filter(area -> area.getAreaSetting() == type).collect(Collectors.toList());
    }

    /**
     * 删除工作表的全部报表设置
     */
    public void clearRptConfs(CacheObjInvoker invoker) {
        RptConfService.deleteAll(rptConfServices(), getRptConfs(invoker));
    }
}
