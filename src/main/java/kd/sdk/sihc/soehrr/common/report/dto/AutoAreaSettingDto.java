/*
 * Auto-get-number area setting stored in entity soehrr_rpttplarea_auto. It holds an analysis
 * object, fill-organisation and date-period data, and lists of RowDim and ColIndex entries.
 * dyConvert reads through the whole inheritance chain and then rebuilds both lists from the
 * rowentryentity and colentryentity entries, and dyConvert2Dto wraps it to keep an existing area
 * point. convertDynamicObject builds a fresh row of the entity itself, with these fields and
 * entries.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;

/**
 * 系统自动取数区域的设置：分析对象、数据范围（填报组织、期间），各行的分组项（行指标）和各列的指标（列指标）
 */
public class AutoAreaSettingDto extends AreaSettingDto {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "soehrr_rpttplarea_auto";

    private long analyseObjectId;

    private long fillOrgId;

    private String fillOrgRange;

    private long datePeriod;

    private String datePeriodRange;

    private List<RowDim> rowDims = new ArrayList<>();

    private List<ColIndex> colIndexList = new ArrayList<>();

    private OperateEnum operate;

    public AutoAreaSettingDto() {
        super(ENTITY);
    }

    public long getAnalyseObjectId() {
        return analyseObjectId;
    }

    public long getFillOrgId() {
        return fillOrgId;
    }

    public long getDatePeriod() {
        return datePeriod;
    }

    /**
     * Returns the live list, so changes made by the caller alter this setting.
     */
    public List<RowDim> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<RowDim> rowDims) {
        this.rowDims = rowDims;
    }

    public List<ColIndex> getColIndexList() {
        return colIndexList;
    }

    public void setColIndexList(List<ColIndex> colIndexList) {
        this.colIndexList = colIndexList;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public void dyConvert(DynamicObject row) {
        super.dyConvert(row);
        this.analyseObjectId = row.getLong("analyseobject");
        this.fillOrgId = row.getLong("fillorg");
        this.fillOrgRange = row.getString("fillorgrange");
        this.datePeriod = row.getLong("dateperiod");
        this.datePeriodRange = row.getString("dateperiodrange");
        // Both lists are replaced, not appended to, so earlier setRowDims or setColIndexList
        // values are discarded.
        this.rowDims = new ArrayList<>();
        for (DynamicObject r : row.getDynamicObjectCollection("rowentryentity")) {
            rowDims.add(new RowDim(r.getInt("row"), r.getString("rowno"), r.getString("groupv"),
                r.getString("groupitems"), r.getLong("groupentry")));
        }
        this.colIndexList = new ArrayList<>();
        for (DynamicObject c : row.getDynamicObjectCollection("colentryentity")) {
            colIndexList.add(new ColIndex(c.getInt("col"), c.getString("colv")));
        }
    }

    /**
     * 由设置页的数据取值；设置页没有区域位置时保留已设的位置
     */
    public void dyConvert2Dto(DynamicObject dataEntity) {
        // The point is saved before dyConvert overwrites it: with "B2:D5" set and a settings
        // entity whose areapoint is empty or null, the setting keeps "B2:D5".
        String point = getAreaPoint();
        dyConvert(dataEntity);
        if (getAreaPoint() == null || getAreaPoint().isEmpty()) {
            setAreaPoint(point);
        }
    }

    /**
     * 存储的自动取数区域行（区域类型为自动取数区）
     */
    public DynamicObject convertDynamicObject() {
        // Does not call the base versions, so every base field is set here explicitly on a new
        // empty row.
        DynamicObject row = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        row.set("id", getId());
        row.set("reportconfid", getReportConfId());
        row.set("repentryid", getRepEntryId());
        // The area type is fixed to SYS_AUTO_NUM, whatever the areaSetting field holds.
        row.set("areatype", AreaSettingEnum.SYS_AUTO_NUM.getValue());
        row.set("areapoint", getAreaPoint());
        // An id of 0 is written as null, so an unset reference stays empty rather than pointing at
        // id 0.
        row.set("analyseobject", analyseObjectId == 0L ? null : analyseObjectId);
        row.set("fillorg", fillOrgId == 0L ? null : fillOrgId);
        row.set("fillorgrange", fillOrgRange);
        row.set("dateperiod", datePeriod == 0L ? null : datePeriod);
        row.set("dateperiodrange", datePeriodRange);
        // Entries are added in list order: one rowentryentity row per RowDim and one
        // colentryentity row per ColIndex.
        for (RowDim dim : rowDims) {
            DynamicObject r = row.getDynamicObjectCollection("rowentryentity").addNew();
            r.set("row", dim.getRow());
            r.set("rowno", dim.getRowNo());
            r.set("groupv", dim.getGroupValue());
            r.set("groupitems", dim.getGroupItem());
            r.set("groupentry", dim.getGroupEntry());
        }
        for (ColIndex index : colIndexList) {
            DynamicObject c = row.getDynamicObjectCollection("colentryentity").addNew();
            c.set("col", index.getCol());
            c.set("colv", index.getColValue());
        }
        return row;
    }
}
