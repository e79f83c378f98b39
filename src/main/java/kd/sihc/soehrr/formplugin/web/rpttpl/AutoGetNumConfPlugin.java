/*
 * Drives a modal form that configures one automatic data-fetch area of a report template
 * spreadsheet, and returns the result to the parent page. A new form gets its report ids and area
 * type from the show parameters, then restores any serialized area passed in by the parent.
 * Choosing an analysis object resets the dependent fields and prefills the row and column entries
 * from the template's existing auto areas. On the "ensure" operation the rows are validated, the
 * area is split per selector and returned to the parent, and the form closes. That close path
 * leaves a page-cache flag that beforeClosed consumes to record a business change.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.util.DynamicObjectAndDataModelUtils;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.autogetnum.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动取数配置
 **/
public class AutoGetNumConfPlugin extends SihcSpreadBasePlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Fields bound to the analysis object: clearDependencyField nulls them when it changes, and
     * beforeClosed skips them, plus four more keys, when it marks a business change.
     */
    private static final String[] DEPENDENCY_FIELDS = {"dateperiodrange", "dateperiod", "fillorgrange", "fillorg",
            "colv", "groupv", "groupitems", "groupentry"};

    /**
     * Four controls get click handling. Only analyseobject also gets the F7 listener, so
     * beforeF7Select can replace the standard picker with the tree form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("groupv", "colv", "groupitems", "analyseobject");
        this.<BasedataEdit>getControl("analyseobject").addBeforeF7SelectListener(this);
    }

    /**
     * A new record first takes the report ids and area type from the show parameters, then the
     * helper builds the row/column relation from the spread parameters.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        initReportData();
        // 初始化行列关系
        AutoGetNumFormHelper.initRowColConf(super.getSpreadParam());
    }

    /**
     * The spread is initialized first, because the copied area and the dropdowns depend on it. The
     * area passed by the parent is copied only when the record is new (id 0). The dropdowns are
     * built last, since they need the final analysis object.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // spread
        SpreadCommandHelper.initSpreadApForGetNum(super.getSpreadParam());
        // 初始化主表数据
        long pkId = (long) this.getModel().getValue("id");
        // 新增时用传入的区域配置填充
        if (pkId == 0L) {
            // The parent passes the area as a gzip-serialized string; deserialization returns
            // Object, so it is cast to AutoAreaSettingDto before it is converted into a
            // DynamicObject and copied field by field into the model.
            String autoAreaStr = (String) this.getView().getFormShowParameter()
                    .getCustomParam("soehrr_rpttplarea_auto");
            if (HRStringUtils.isNotEmpty(autoAreaStr)) {
                AutoAreaSettingDto dto = (AutoAreaSettingDto) GzipTools.deSerializedBytes(autoAreaStr);
                DynamicObject srcDyObj = dto.convertDynamicObject();
                DynamicObjectAndDataModelUtils.copyDyToModel(srcDyObj, this.getModel());
            }
        }
        // 设置下拉框配置及分组配置
        DynamicObject analyseObject = (DynamicObject) this.getModel().getValue("analyseobject");
        if (!HRObjectUtils.isEmpty(analyseObject)) {
            AutoGetNumFormHelper.initDropDownConf(this.getView(), analyseObject);
            AutoGetNumFormHelper.initAnaGroups(this.getView(), analyseObject);
        }
        // Clears the dirty flag raised by the values filled in above, so the form opens as
        // unchanged.
        this.getModel().setDataChanged(false);
        if (Objects.isNull(this.getModel().getValue("analyseobject"))) {
            // Without an analysis object there is nothing to pick for rows or columns, so both
            // entries stay locked until propertyChanged enables them.
            this.getView().setEnable(Boolean.FALSE, "rowentryentity", "colentryentity");
        }
    }

    @Override
    public void spreadCallBack(SpreadCBackParam param) {
    }

    /**
     * Blocks clicks on groupv and colv while no analysis object is chosen; the tip text depends on
     * which of the two was clicked.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if (HRStringUtils.equals(sourceKey, "groupv") || HRStringUtils.equals(sourceKey, "colv")) {
            DynamicObject analyseObj = (DynamicObject) this.getModel().getValue("analyseobject");
            if (HRObjectUtils.isEmpty(analyseObj)) {
                String tips = HRStringUtils.equals(sourceKey, "colv")
                        ? ResManager.loadKDString("请先选择分析对象，再选择列指标",
                        "AutoGetNumConfPlugin_0", "sihc-soehrr-formplugin", new Object[0])
                        : ResManager.loadKDString("请先选择分析对象，再选择分组",
                                "AutoGetNumConfPlugin_1", "sihc-soehrr-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        // Group item selection always targets the row currently focused in rowentryentity; its
        // result is read back in closedCallBack under the action id soehrr_groupitems.
        if (HRStringUtils.equals(sourceKey, "groupitems")) {
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("rowentryentity");
            AutoGetNumFormHelper.clickGroupItem(super.getSpreadParam(), rowIndex, this);
        } else if (HRStringUtils.equals(sourceKey, "analyseobject")) {
            // Opens the same modal tree picker as beforeF7Select, but passes no current object id
            // or table name.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrptmc_selanobjtreef7");
            showParameter.setCaption(ResManager.loadKDString("选择分析对象",
                    "AutoGetNumConfPlugin_3", "sihc-soehrr-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "openAnObjTreeF7"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        // Any change of analysis object first wipes every dependent field, so no values from the
        // previous object survive into the new configuration.
        if (HRStringUtils.equals(changeName, "analyseobject")) { // 分析对象
            // 分析对象变更,所有值都要重置
            clearDependencyField();
            // Only the first change set entry is read. An empty new value locks both entries and
            // skips the prefill below.
            DynamicObject analyseObject = (DynamicObject) pca.getChangeSet()[0].getNewValue();
            if (HRObjectUtils.isEmpty(analyseObject)) {
                this.getView().setEnable(Boolean.FALSE, "rowentryentity", "colentryentity");
                return;
            }
            this.getView().setEnable(Boolean.TRUE, "rowentryentity", "colentryentity");
            List<AutoAreaSettingDto> autoGetNumAreas = getAutoGetNumAreas();
            // 默认填充值
            if (!autoGetNumAreas.isEmpty()) {
                AutoAreaSettingDto autoAreaSettingDto = autoGetNumAreas.get(0);
                long fillOrgId = autoAreaSettingDto.getFillOrgId();
                long datePeriod = autoAreaSettingDto.getDatePeriod();
                this.getModel().setValue("fillorg", fillOrgId);
                this.getModel().setValue("dateperiod", datePeriod);
            }
            // 取得行列关系
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rowentryentity");
            DynamicObjectCollection colEntity = this.getModel().getEntryEntity("colentryentity");
            // For each existing area, its selector's inclusive row and column bounds decide which
            // entry rows receive that area's row dimensions and column indexes. Example: an area
            // spanning rows 3 to 5 updates only entries whose row is 3, 4 or 5.
            for (AutoAreaSettingDto autoAreaSettingDto : autoGetNumAreas) {
                SpreadSelector spreadSelector = autoAreaSettingDto.convert2Selector();
                // row
                int startRow = spreadSelector.getStartRow();
                int endRow = spreadSelector.getEndRow();
                // col
                int startCol = spreadSelector.getStartCol();
                int endCol = spreadSelector.getEndCol();
                // 行配置
                setRowEntryEntity(entryEntity, autoAreaSettingDto, startRow, endRow);
                // 列配置
                setColEntryEntity(colEntity, autoAreaSettingDto, startCol, endCol);
            }
            // 刷新下拉配置及分组
            AutoGetNumFormHelper.initDropDownConf(this.getView(), analyseObject);
            AutoGetNumFormHelper.initAnaGroups(this.getView(), analyseObject);
        } else if (HRStringUtils.equals(changeName, "groupv")) {
            // groupitems and groupentry belong to the old group value, so they are cleared on the
            // same focused row.
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("rowentryentity");
            this.getModel().setValue("groupitems", null, rowIndex);
            this.getModel().setValue("groupentry", null, rowIndex);
        } else if (HRStringUtils.equals(changeName, "fillorgrange")) {
            // The range combo stores the base-data id as a string, and it is parsed to a long for
            // fillorg. An empty value leaves fillorg unchanged; a non-numeric one throws
            // NumberFormatException.
            String fillOrgFieldId = (String) pca.getChangeSet()[0].getNewValue();
            if (HRStringUtils.isNotEmpty(fillOrgFieldId)) {
                this.getModel().setValue("fillorg", Long.parseLong(fillOrgFieldId));
            }
        } else if (HRStringUtils.equals(changeName, "dateperiodrange")) {
            String dateFieldId = (String) pca.getChangeSet()[0].getNewValue();
            if (HRStringUtils.isNotEmpty(dateFieldId)) {
                this.getModel().setValue("dateperiod", Long.parseLong(dateFieldId));
            }
        }

    }


    /**
     * Only clicks on analyseobject are intercepted. The current object id and the cached tableName
     * are passed so the tree can show the last choice, and the event is cancelled so the default
     * F7 list never opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(propName, "analyseobject")) {
            String sourceMethod = beforeF7SelectEvent.getSourceMethod();
            if ("click".equals(sourceMethod)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrptmc_selanobjtreef7");
                showParameter.setCaption(ResManager.loadKDString("选择分析对象",
                        "AutoGetNumConfPlugin_3", "sihc-soehrr-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject anObj = (DynamicObject) this.getModel().getValue("analyseobject");

                if (null != anObj) {
                    showParameter.setCustomParam("anObjId", anObj.getPkValue());
                    showParameter.setCustomParam("lastTableName", this.getPageCache().get("tableName"));
                }

                showParameter.setCloseCallBack(new CloseCallBack(this, "openAnObjTreeF7"));
                this.getView().showForm(showParameter);
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * On "ensure", each row must have both groupv and groupitems. Any incomplete row cancels the
     * operation, with one tip per such row. Otherwise the range is compared with the first
     * existing area before the area is generated and the form closes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (HRStringUtils.equals(source.getOperateKey(), "ensure")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rowEntryEntity = dataEntity.getDynamicObjectCollection("rowentryentity");
            // The lambda cannot reassign a local variable, so the AtomicBoolean carries the
            // failure out of forEach.
            AtomicBoolean flag = new AtomicBoolean(false);
            rowEntryEntity.forEach(rowEntry -> {
                String groupV = rowEntry.getString("groupv");
                String groupItems = rowEntry.getString("groupitems");
                if (StringUtils.isEmpty(groupV) || StringUtils.isEmpty(groupItems)) {
                    flag.set(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请完善行指标配置。",
                            "AutoGetNumConfPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                }
            });
            if (flag.get()) {
                args.setCancel(true);
                return;
            }
            // 如果当前值和后台值不一样,给予提示
            List<AutoAreaSettingDto> autoGetNumAreas = this.getAutoGetNumAreas();
            long fillOrg = dataEntity.getLong("fillorg.id");
            long dateperiod = dataEntity.getLong("dateperiod.id");
            // A fill org or date period that differs from the first stored area only triggers a
            // notice on the parent view; saving still goes ahead.
            if (!autoGetNumAreas.isEmpty() && (autoGetNumAreas.get(0).getFillOrgId() != fillOrg
                    || autoGetNumAreas.get(0).getDatePeriod() != dateperiod)) {
                this.getView().getParentView()
                        .showTipNotification(ResManager.loadKDString("数据范围变更后，将同步更新模板内相同的分析对象的数据范围。",
                                "AutoGetNumConfPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
            }
            this.generateAutoArea();
        }
    }

    /**
     * Acts only when generateAutoArea has set COLSEBYENSURE. Removing the key lets the flag apply
     * to a single close. The business-change mark then ignores the dependency fields, the analysis
     * object, the report ids and the area point.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        String colseFlag = this.getPageCache().get("COLSEBYENSURE");
        // 确定关闭时，设置业务变更标记并忽略以下字段
        if (!StringUtils.isEmpty(colseFlag)) {
            this.getPageCache().remove("COLSEBYENSURE");
            List<String> ignoreFields = Lists.newArrayList(Arrays.asList(DEPENDENCY_FIELDS));
            ignoreFields.add("analyseobject");
            ignoreFields.add("reportconfid");
            ignoreFields.add("repentryid");
            ignoreFields.add("areapoint");
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), ignoreFields.toArray(new String[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cce) {
        super.closedCallBack(cce);
        String actionId = cce.getActionId();
        // A null return means the group item picker closed without a choice, and the row is left
        // untouched. Otherwise the item name and its groupentry value are both written to the
        // focused row, so the selection is kept with the entity.
        if (HRStringUtils.equals(actionId, "soehrr_groupitems")) {
            DynamicObject returnData = (DynamicObject) cce.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("rowentryentity");
            this.getModel().setValue("groupitems", returnData.getString("itemname"), rowIndex);
            // 需要将groupEntry保存到实体里面
            this.getModel().setValue("groupentry", returnData.getString("groupentry"), rowIndex);
        }
        if ("openAnObjTreeF7".equals(cce.getActionId())) {
            // The tree picker returns a map holding anObjId; an empty map leaves the current
            // analysis object unchanged.
            Map<String, Long> returnData = (Map<String, Long>) cce.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            this.getModel().setValue("analyseobject", returnData.get("anObjId"));
        }
    }

    /**
     * For each column entry inside the inclusive [startCol, endCol], looks up the ColIndex with
     * the same column and writes its value. seq is 1-based, so seq 3 maps to model row index 2.
     */
    private void setColEntryEntity(DynamicObjectCollection colEntity, AutoAreaSettingDto autoAreaSettingDto,
            int startCol, int endCol) {
        for (DynamicObject colEntryEntity : colEntity) {
            int col = colEntryEntity.getInt("col");
            if (startCol <= col && col <= endCol) {
                List<ColIndex> colIndexList = autoAreaSettingDto.getColIndexList();
                for (ColIndex colIndex : colIndexList) {
                    int oCol = colIndex.getCol();
                    if (oCol == col) {
                        int seq = colEntryEntity.getInt("seq") - 1;
                        this.getModel().setValue("colv", colIndex.getColValue(), seq);
                        this.getModel().setValue("col", colIndex.getCol(), seq);
                    }
                }
            }
        }
    }

    /**
     * Works like setColEntryEntity for rows: an entry whose row lies in [startRow, endRow] and
     * matches a RowDim receives that dimension's row number, group value and group item at index
     * seq minus 1.
     */
    private void setRowEntryEntity(DynamicObjectCollection entryEntity, AutoAreaSettingDto autoAreaSettingDto,
            int startRow, int endRow) {
        for (DynamicObject rowEntry : entryEntity) {
            int row = rowEntry.getInt("row");
            if (startRow <= row && row <= endRow) {
                List<RowDim> rowDims = autoAreaSettingDto.getRowDims();
                for (RowDim rowDim : rowDims) {
                    int oRow = rowDim.getRow();
                    if (oRow == row) {
                        int seq = rowEntry.getInt("seq") - 1;
                        this.getModel().setValue("rowno", rowDim.getRowNo(), seq);
                        this.getModel().setValue("groupv", rowDim.getGroupValue(), seq);
                        this.getModel().setValue("groupitems", rowDim.getGroupItem(), seq);
                    }
                }
            }
        }
    }

    /**
     * 生成自动取数区域并返回给父页面
     **/
    private void generateAutoArea() {
        // The area is built as an ADD with its area point from the spread_selector parameter. The
        // form values are copied in, and the id is kept only for an existing record, so a new area
        // carries no id. The service then splits it into one DTO per selector, and that map is
        // returned to the parent.
        long pkId = (long) this.getModel().getValue("id");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        AutoAreaSettingDto autoArea = new AutoAreaSettingDto();
        autoArea.setOperate(OperateEnum.ADD);
        String selectStr = (String) this.getView().getFormShowParameter().getCustomParam("spread_selector");
        SpreadSelector selector = (SpreadSelector) GzipTools.deSerializedBytes(selectStr);
        autoArea.setAreaPoint(selector.getAreaPointStr());
        autoArea.dyConvert2Dto(dataEntity);
        if (pkId != 0L) {
            autoArea.setId(pkId);
        }
        Map<SpreadSelector, AutoAreaSettingDto> splitAreasByAuto = RptTplAutoAreaService.ins().splitAreaByAuto(selector,
                autoArea);
        this.getView().returnDataToParent(splitAreasByAuto);
        // The flag must be in the page cache before close is called, because beforeClosed reads it
        // while the view is closing.
        this.getView().getPageCache().put("COLSEBYENSURE", "1");
        this.getView().close();
    }

    /**
     * 清理全部依赖字段
     **/
    private void clearDependencyField() {
        // Only non-null, non-collection values are set to null. A field whose value is an entry
        // collection, and any field that is already empty, is skipped.
        for (String dependencyField : DEPENDENCY_FIELDS) {
            Object value = this.getModel().getValue(dependencyField);
            if (!Objects.isNull(value) && !(value instanceof DynamicObjectCollection)) {
                this.getModel().setValue(dependencyField, null);
            }
        }
    }

    /**
     * Copies the report config and entry ids passed by the parent, and fixes the area type to the
     * system auto-fetch value.
     */
    private void initReportData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("reportconfid", formShowParameter.getCustomParam("reportconfid"));
        this.getModel().setValue("repentryid", formShowParameter.getCustomParam("repentryid"));
        this.getModel().setValue("areatype", AreaSettingEnum.SYS_AUTO_NUM.getValue());
    }

    private List<AutoAreaSettingDto> getAutoGetNumAreas() {
        // The parent passes every auto area of the template as one gzip-serialized list. When the
        // parameter is absent, an empty list is returned, so callers can always test isEmpty
        // instead of null.
        Object param = this.getView().getFormShowParameter().getCustomParam("alldata_spread_selector");
        if (!Objects.isNull(param)) {
            String customParam = (String) param;
            return (List<AutoAreaSettingDto>) GzipTools.deSerializedBytes(customParam);
        }
        return Lists.newArrayListWithCapacity(0);
    }

    private void setComboField(Map<String, String> beforeStageMap, String comboFieldName) {
        if (beforeStageMap.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = Lists.newArrayListWithCapacity(beforeStageMap.size());
        for (Map.Entry<String, String> entry : beforeStageMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            String key = entry.getKey();
            comboItem.setCaption(new LocaleString(key + "-" + entry.getValue()));
            comboItem.setValue(key + "-" + beforeStageMap.get(key));
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl(comboFieldName);
        comboEdit.setComboItems(comboItems);
    }
}
