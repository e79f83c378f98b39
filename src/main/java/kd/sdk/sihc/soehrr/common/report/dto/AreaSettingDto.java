/*
 * Area setting that adds areatype and areapoint to the base id fields. dyConvert and
 * convertDynamicObject call the base version first and then handle the two area fields. The static
 * helpers translate between a point string and a SpreadSelector through ExcelUtils.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;

/**
 * 报表区域设置：区域类型（areatype）和位置（areapoint，如 "B2:D5"），及所属模板的编码和报表类型
 */
public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private AreaSettingEnum areaSetting;

    private String areaPoint;

    private String rptTplNumber;

    private RptTypeEnum rptTplType;

    public AreaSettingDto(String entityId) {
        super(entityId);
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public RptTypeEnum getRptTplType() {
        return rptTplType;
    }

    /**
     * 所属模板：编码和报表类型（rpttype）
     */
    public void setRptTpl(String number, String rptType) {
        this.rptTplNumber = number;
        // An unknown rptType leaves rptTplType null.
        this.rptTplType = RptTypeEnum.getByType(rptType);
    }

    @Override
    public void dyConvert(DynamicObject row) {
        super.dyConvert(row);
        // An areatype code not in AreaSettingEnum gives a null areaSetting, which
        // convertDynamicObject writes back as null.
        this.areaSetting = AreaSettingEnum.getByValue(row.getString("areatype"));
        this.areaPoint = row.getString("areapoint");
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject row = super.convertDynamicObject();
        row.set("areatype", areaSetting == null ? null : areaSetting.getValue());
        row.set("areapoint", areaPoint);
        return row;
    }

    /**
     * 区域的选择器
     */
    public SpreadSelector convert2Selector() {
        return pointToSelector(areaPoint);
    }

    /**
     * 位置（"B2:D5"、"B2"，可带工作表名 "RT01!B2:D5"）的选择器
     */
    public static SpreadSelector pointToSelector(String areaPoint) {
        // indexOf returns -1 when there is no "!", so substring(0) keeps the whole point;
        // "RT01!B2:D5" becomes "B2:D5".
        String point = areaPoint.substring(areaPoint.indexOf('!') + 1);
        String[] ends = point.split(":");
        // A single cell such as "B2" has no ":", so it serves as both start and end.
        String end = ends.length > 1 ? ends[1] : ends[0];
        return new SpreadSelector(ExcelUtils.pos2Y(ends[0]), ExcelUtils.pos2X(ends[0]), ExcelUtils.pos2Y(end),
            ExcelUtils.pos2X(end));
    }

    /**
     * 选择器的位置，如 "B2:D5"
     */
    public static String selectorToPoint(SpreadSelector selector) {
        // The result always has a start and an end joined by ":", even for one cell, and carries
        // no sheet name.
        return ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow()) + ":"
            + ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
    }
}
