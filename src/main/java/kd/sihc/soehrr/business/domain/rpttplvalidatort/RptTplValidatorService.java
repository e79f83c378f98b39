/*
 * Keeps validation rules for each template version entry and converts their rows to
 * RepValidatorDto. loadInSelection loads every rule of the current sheet's entry, parses each
 * point into a selector and keeps those that intersect the user's selection. clearValidators
 * deletes that subset one row at a time by id.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RptConfService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;

/**
 * 报表校验规则（soehrr_rpttplverrule：point 为校验的单元格区域，如 "RT01!B2:C3"）
 */
public class RptTplValidatorService extends RptConfService {

    private static final RptTplValidatorService INSTANCE = new RptTplValidatorService();

    public RptTplValidatorService() {
        super("soehrr_rpttplverrule");
    }

    public static RptTplValidatorService getInstance() {
        return INSTANCE;
    }

    @Override
    protected ReportCacheDto toDto(DynamicObject row) {
        RepValidatorDto dto = new RepValidatorDto();
        dto.dyConvert(row);
        return dto;
    }

    /**
     * 删除当前工作表上与选中区域相交的校验规则
     */
    public void clearValidators(SpreadModelParam param) {
        for (DynamicObject row : loadInSelection(param)) {
            deleteByFilter(new QFilter("id", "=", row.getPkValue()));
        }
    }

    /**
     * 这些模板版本分录的校验规则
     */
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // Takes rules across several versions at once, matched by the repentryid of each version
        // entry.
        return loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds));
    }

    /**
     * 当前工作表上与选中区域相交的校验规则
     */
    public DynamicObject[] loadInSelection(SpreadModelParam param) {
        SpreadSelector selector = param.getSelector();
        // Filtering happens in memory after loading all rules of the entry. Rules with a null
        // point are skipped rather than parsed.
        return java.util.Arrays.stream(loadDynamicObjectArray(new QFilter("repentryid", "=", entryIdOf(param))))
            .filter(row -> row.getString("point") != null
                && RptTplFormHelper.intersects(AreaSettingDto.pointToSelector(row.getString("point")), selector))
            .toArray(DynamicObject[]::new);
    }
}
