/*
 * Stores area settings for each template version entry and converts their rows to AreaSettingDto.
 * Each area change loads the rows of the current sheet's entry that have one area type, then saves
 * or deletes them row by row. One style command per area is collected, and all commands are sent
 * together at the end. clearTotalSummaryArea deletes the total summary areas before switching the
 * fill areas.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RptConfService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;

/**
 * 报表区域设置（soehrr_rpttplarea）
 */
public class RptTplAreaService extends RptConfService {

    private static final RptTplAreaService INSTANCE = new RptTplAreaService();

    public RptTplAreaService() {
        super("soehrr_rpttplarea");
    }

    public static RptTplAreaService ins() {
        return INSTANCE;
    }

    @Override
    protected ReportCacheDto toDto(DynamicObject row) {
        AreaSettingDto dto = new AreaSettingDto(getEntityName());
        dto.dyConvert(row);
        return dto;
    }

    /**
     * 按汇总方式切换填报区：罗列汇总（与明细表同值）时填报区改为动态填报区，否则动态填报区改回填报区
     */
    public void updateFillToDynamicArea(SpreadModelParam param, String collectType) {
        // Only a collectType equal to the DETAIL type switches FILL to DYNAMIC. Every other value,
        // null included, switches DYNAMIC back to FILL.
        boolean list = RptTypeEnum.DETAIL.getType().equals(collectType);
        AreaSettingEnum from = list ? AreaSettingEnum.FILL : AreaSettingEnum.DYNAMIC;
        AreaSettingEnum to = list ? AreaSettingEnum.DYNAMIC : AreaSettingEnum.FILL;
        List<SpreadCommand> commands = new ArrayList<>();
        for (DynamicObject row : loadBySheet(param, from)) {
            row.set("areatype", to.getValue());
            // Each row is saved on its own as it changes, before its style command is queued.
            save(row);
            commands.add(RptTplFormHelper.areaStyleCommand(row.getString("areapoint"), to));
        }
        RptTplFormHelper.sendCommands(param, commands);
    }

    /**
     * 清空罗列汇总区，填报区随新的汇总方式切换
     */
    public void clearTotalSummaryArea(SpreadModelParam param, String collectType) {
        clearAreaByType(param, AreaSettingEnum.TOTAL_SUMMARY);
        updateFillToDynamicArea(param, collectType);
    }

    /**
     * 删除当前工作表这一类型的区域，并清除其底色
     */
    public void clearAreaByType(SpreadModelParam param, AreaSettingEnum type) {
        List<SpreadCommand> commands = new ArrayList<>();
        for (DynamicObject row : loadBySheet(param, type)) {
            deleteByFilter(new QFilter("id", "=", row.getPkValue()));
            // A null setting clears the area's background color instead of painting a new one.
            commands.add(RptTplFormHelper.areaStyleCommand(row.getString("areapoint"), null));
        }
        RptTplFormHelper.sendCommands(param, commands);
    }

    /**
     * Rows are matched by the current sheet's version entry id and by the stored value of the area
     * type.
     */
    private DynamicObject[] loadBySheet(SpreadModelParam param, AreaSettingEnum type) {
        return loadDynamicObjectArray(new QFilter("repentryid", "=", entryIdOf(param)),
            new QFilter("areatype", "=", type.getValue()));
    }
}
