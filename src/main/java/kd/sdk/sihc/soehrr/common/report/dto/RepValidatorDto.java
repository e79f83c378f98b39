/*
 * Validation rule setting in entity soehrr_rpttplverrule; dyConvert reads the base id fields and
 * then the five rule fields as strings. It does not override convertDynamicObject, so converting
 * it back writes only id, reportconfid and repentryid.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表校验规则：名称、校验的区域（point，如 "RT01!B2:C3"）、比较符、目标值表达式和校验级别
 */
public class RepValidatorDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String name;

    private String point;

    private String comparator;

    private String tarvalue;

    private String checklevel;

    public RepValidatorDto() {
        super("soehrr_rpttplverrule");
    }

    public String getName() {
        return name;
    }

    public String getPoint() {
        return point;
    }

    public String getComparator() {
        return comparator;
    }

    public String getTarvalue() {
        return tarvalue;
    }

    public String getChecklevel() {
        return checklevel;
    }

    @Override
    public void dyConvert(DynamicObject row) {
        super.dyConvert(row);
        this.name = row.getString("name");
        // A point like "RT01!B2:C3" is in the form AreaSettingDto.pointToSelector can parse, as it
        // strips the sheet prefix.
        this.point = row.getString("point");
        this.comparator = row.getString("comparator");
        this.tarvalue = row.getString("tarvalue");
        this.checklevel = row.getString("checklevel");
    }
}
