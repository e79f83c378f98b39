/*
 * Base for one report-setting entity: it turns the entity's rows into ReportCacheDto, deletes them
 * by id and copies one version entry's rows to another. Each instance is bound to one entity name,
 * and deleteAll routes a mixed DTO list to the matching instances.
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * 一类报表设置（存于一个实体，按模板 reportconfid 和版本分录 repentryid 归属）的查询、删除和复制
 */
public class RptConfService extends HRBaseServiceHelper implements QueryInitCache {

    public RptConfService(String entityName) {
        super(entityName);
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Loads every row whose repentryid is in the list and makes one DTO per row.
        return Arrays.stream(loadDynamicObjectArray(new QFilter("repentryid", "in", entryIds)))
            .map(this::toDto).collect(Collectors.toList());
    }

    /**
     * 表格当前工作表（报表模板）正在编辑的版本分录
     */
    protected static long entryIdOf(SpreadModelParam param) {
        SheetManager sheet = param.getSheetManager();
        // Gives 0 when the param has no sheet manager, the same value getRepEntryId gives when no
        // version is being edited.
        return sheet == null ? 0L : RepCacheService.ins().getRepEntryId(sheet.getInvoker());
    }

    protected ReportCacheDto toDto(DynamicObject row) {
        ReportCacheDto dto = new ReportCacheDto(getEntityName());
        dto.dyConvert(row);
        return dto;
    }

    /**
     * 删除这些设置
     */
    public void delete(List<? extends ReportCacheDto> dtos) {
        // An empty list skips the delete, so no empty in-filter is sent.
        if (!dtos.isEmpty()) {
            deleteByFilter(new QFilter("id", "in",
                dtos.stream().map(ReportCacheDto::getId).collect(Collectors.toList())));
        }
    }

    /**
     * 按所在实体删除这些设置
     */
    public static void deleteAll(List<RptConfService> services, List<? extends ReportCacheDto> dtos) {
        for (RptConfService service : services) {
            // A DTO is deleted only by the service whose entity name equals its getEntityId; DTOs
            // of other entities are left alone.
            service.delete(dtos.stream().filter(d -> d.getEntityId().equals(service.getEntityName()))
                .collect(Collectors.toList()));
        }
    }

    /**
     * 把一个版本分录的设置复制到另一个版本分录
     */
    public void copyToEntry(long fromEntryId, long toEntryId) {
        DynamicObject[] rows = loadDynamicObjectArray(new QFilter("repentryid", "=", fromEntryId));
        for (DynamicObject row : rows) {
            // Each row is deep-copied by serialization; the copy gets id 0 and the target
            // repentryid, and all other fields, reportconfid included, keep the source values.
            DynamicObject copy = SerializationUtils.clone(row);
            copy.set("id", 0L);
            copy.set("repentryid", toEntryId);
            save(copy);
        }
    }
}
