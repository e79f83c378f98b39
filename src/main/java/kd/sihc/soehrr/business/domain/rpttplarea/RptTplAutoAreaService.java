package kd.sihc.soehrr.business.domain.rpttplarea;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sihc.soehrr.business.domain.cache.RptConfService;

/**
 * 系统自动取数区域设置（soehrr_rpttplarea_auto）
 */
public class RptTplAutoAreaService extends RptConfService {

    private static final RptTplAutoAreaService INSTANCE = new RptTplAutoAreaService();

    public RptTplAutoAreaService() {
        super("soehrr_rpttplarea_auto");
    }

    public static RptTplAutoAreaService ins() {
        return INSTANCE;
    }

    @Override
    protected ReportCacheDto toDto(DynamicObject row) {
        AutoAreaSettingDto dto = new AutoAreaSettingDto();
        dto.dyConvert(row);
        return dto;
    }
}
