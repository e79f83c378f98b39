/*
 * Base of the report settings: it keeps the entity id given at construction plus the row id,
 * template id and template-version entry id. convertDynamicObject creates an empty row of that
 * entity through HRBaseServiceHelper and fills the three ids, and dyConvert reads them back.
 * AreaSettingDto extends both methods by calling these first.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表模板的一条设置（区域、校验规则、变量）：所在实体、主键、模板（reportconfid）和模板版本分录（repentryid）
 */
public class ReportCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;

    private long id;

    /**
     * Set only by dyConvert; there is no setter for it or for repEntryId.
     */
    private long reportConfId;

    private long repEntryId;

    public ReportCacheDto(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 设置所在的实体标识
     */
    public String getEntityId() {
        return entityId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportConfId() {
        return reportConfId;
    }

    public long getRepEntryId() {
        return repEntryId;
    }

    /**
     * 转为所在实体的设置行（主键、模板和模板版本分录）
     */
    public DynamicObject convertDynamicObject() {
        DynamicObject row = new HRBaseServiceHelper(entityId).generateEmptyDynamicObject();
        row.set("id", id);
        row.set("reportconfid", reportConfId);
        row.set("repentryid", repEntryId);
        return row;
    }

    /**
     * 由存储的设置行取值
     */
    public void dyConvert(DynamicObject row) {
        this.id = row.getLong("id");
        this.reportConfId = row.getLong("reportconfid");
        this.repEntryId = row.getLong("repentryid");
    }
}
