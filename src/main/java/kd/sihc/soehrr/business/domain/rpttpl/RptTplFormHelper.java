/*
 * Static helpers for the template page and the report-settings sheet (spreadap), whose page cache
 * mirrors the editing version's json_tag. They load the editing version's workbook into the cache,
 * receive the sample from the sample page and finalise it, build toolbar groups, and manage area,
 * auto-get-number and validator settings. Each settings page opens modally with a close callback
 * to the plugin, and its result is applied here. Client changes go out as SpreadCommand batches or
 * by re-sending the cached workbook json.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.RptTplToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.cache.RptConfService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * 报表模板页面帮助类。模板页的表格 spreadap 是报表设置页（第二页）的工作簿，其页面缓存与正在编辑版本的 json_tag 保持一致
 */
public class RptTplFormHelper {

    /** 模板页缓存：表样页回传、待模板接收的表样 json（压缩） */
    public static final String SAMPLE_JSON_CACHE = "sample_spread_json";

    /** 表样页缓存：正在设置公式的单元格位置 */
    public static final String FORMULA_CELL_CACHE = "formula_cell";

    /**
     * Same key that the callback handlers read for the cached workbook.
     */
    private static final String SHEET_CACHE = "spread_table_data_cache";

    private RptTplFormHelper() {
    }

    /**
     * 模板正在编辑的版本（没有时新增）的工作簿装入页面缓存：报表页 json，没有时为表样，再没有时为空工作簿；已有报表页时发给前端
     */
    public static void initEntrySpreadData(SpreadModelParam param) {
        IFormView view = param.getView();
        IDataModel model = view.getModel();
        DynamicObject entry = RptTplService.getInstance().getNowEditEntry(model.getDataEntity(true));
        // When no version is being edited, a blank one is added inside beginInit/endInit, and the
        // data-changed flag is reset so the blank row does not mark the page as modified.
        if (entry == null) {
            model.beginInit();
            int row = model.createNewEntryRow("entryentity");
            model.setValue("isnowedit", Boolean.TRUE, row);
            model.endInit();
            model.setDataChanged(false);
        }
        String number = (String) model.getValue("number");
        String json = entry == null ? null : entry.getString("json_tag");
        // The workbook comes from the version's json_tag, otherwise from the parent view's spread
        // json; an empty number gives a sheet with a null name.
        String sheetJson = HRStringUtils.isEmpty(json) ? SoeHrrPageUtils.getSpreadJsonByPView(view) : json;
        new SheetManager(HRStringUtils.isEmpty(number) ? null : number, sheetJson).setSheetCache(view);
        // Only a stored report json is pushed to the client; the fallback workbook is only cached.
        if (HRStringUtils.isNotEmpty(json)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), json);
        }
    }

    /**
     * 周期报表分类才显示期间类型
     */
    public static void isShowPeriodType(IFormView view, DynamicObject rptClassify) {
        // periodtype is shown only for a classification that is set and marked iscycrpt.
        view.setVisible(rptClassify != null && rptClassify.getBoolean("iscycrpt"), "periodtype");
    }

    /**
     * 接收表样页回传的表样 json，写入正在编辑的版本并保存模板。onlySaveSample 为 "0"（下一步）时表样定稿：
     * 未锁定的表样成为报表页工作簿，锁定表样，进入第二页
     */
    public static void receiveSampleSpread(SpreadModelParam param, String onlySaveSample) {
        IFormView view = param.getView();
        String json = view.getPageCache().get(SAMPLE_JSON_CACHE);
        if (HRStringUtils.isEmpty(json)) {
            return;
        }
        // The cached sample is used only once: it is removed before processing, so a repeated call
        // returns at the empty check.
        view.getPageCache().remove(SAMPLE_JSON_CACHE);
        IDataModel model = view.getModel();
        // Needs an editing version; initEntrySpreadData adds one when missing.
        DynamicObject entry = RptTplService.getInstance().getNowEditEntry(model.getDataEntity(true));
        entry.set("samplejson_tag", json);
        boolean stepOn = "0".equals(onlySaveSample);
        // Finalising happens only once. When the sample is already locked, json_tag and the report
        // sheet are left as they are and only samplejson_tag changes.
        if (stepOn && !Boolean.TRUE.equals(model.getValue("islocksample"))) {
            entry.set("json_tag", json);
            model.setValue("islocksample", Boolean.TRUE);
            new SheetManager((String) model.getValue("number"), json).setSheetCache(view);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), json);
            IFormView sampleView = RptSampleFormHelper.getSampleView(view);
            if (sampleView != null) {
                sampleView.invokeOperation("locksheet");
            }
            view.setVisible(Boolean.TRUE, "rpt_modify");
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("saveBase", "0");
        // The template is saved whether or not the step moves on.
        view.invokeOperation("save", option);
        if (stepOn) {
            // The second page is shown only after the save has been invoked.
            RptSampleFormHelper.arriveActiveTab("secondpage", param);
        }
    }

    /**
     * 报表页工具条：按汇总方式显示填报区或动态填报区，统计表罗列汇总时可设罗列汇总区；锁定区和校验规则总是显示
     */
    public static void genRptTplToolParam(SpreadModelParam param) {
        IDataModel model = param.getView().getModel();
        boolean list = RptTypeEnum.DETAIL.getType().equals(model.getValue("collecttype"));
        List<AreaSettingEnum> areas = new ArrayList<>();
        // A DETAIL collect type selects the dynamic fill area instead of the fill area; statistics
        // with DETAIL gives dynamic, total_summary, lock, validator.
        areas.add(list ? AreaSettingEnum.DYNAMIC : AreaSettingEnum.FILL);
        if (list && RptTypeEnum.STATISTICS.getType().equals(model.getValue("rpttype"))) {
            areas.add(AreaSettingEnum.TOTAL_SUMMARY);
        }
        areas.add(AreaSettingEnum.LOCK);
        // Group names are enum names lower-cased with Locale.ROOT, so the result does not depend
        // on the server's locale.
        List<String> groups = areas.stream().map(a -> a.name().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        groups.add("validator");
        new RptTplToolbarGroupsCommand(groups).invokeMethod(param);
    }

    /**
     * 删除与选中区域相交的区域并清除底色；checkValidator 时选中区域内还有校验规则则询问是否一并删除（DEL_DATA_CHECK）
     */
    public static void clearArea(SpreadModelParam param, AbstractFormPlugin plugin, boolean checkValidator) {
        SpreadSelector selector = param.getSelector();
        // Every area whose rectangle touches the selection is removed, even when it only partly
        // overlaps.
        List<AreaSettingDto> areas = RepCacheService.ins().getAreas(param.getSheetManager().getInvoker()).stream()
            .filter(area -> intersects(area.convert2Selector(), selector)).collect(Collectors.toList());
        // The areas are deleted from every configuration service that RepCacheService lists, and
        // then their background colours are cleared.
        RptConfService.deleteAll(RepCacheService.rptConfServices(), areas);
        sendCommands(param, areas.stream().map(area -> areaStyleCommand(area.getAreaPoint(), null))
            .collect(Collectors.toList()));
        // Validators are not deleted here; confirming triggers the DEL_DATA_CHECK callback.
        if (checkValidator && RptTplValidatorService.getInstance().loadInSelection(param).length > 0) {
            param.getView().showConfirm(ResManager.loadKDString("选中区域设置了校验规则，是否一并删除？", "RptTplFormHelper_0",
                "sihc-soehrr-business"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CallBackEnum.DEL_DATA_CHECK.getM(), plugin));
        }
    }

    /**
     * 自动取数设置页返回的区域：替换原来的自动取数区域（清除其底色），存为新的区域并画出；
     * 同一分析对象的其他自动取数区域随之改用新的数据范围
     */
    public static void drawAutoArea(Map<SpreadSelector, AutoAreaSettingDto> areas, SpreadModelParam param) {
        if (areas == null || areas.isEmpty()) {
            return;
        }
        RptTplAutoAreaService service = RptTplAutoAreaService.ins();
        List<SpreadCommand> commands = new ArrayList<>();
        // Distinct non-zero ids of the incoming areas are the existing records to replace; id 0
        // means a new area. Their colour-clear commands are queued first, so new areas painted
        // later keep their colour where they overlap.
        for (Long id : areas.values().stream().map(AreaSettingDto::getId).filter(id -> id != 0L).collect(Collectors.toSet())) {
            DynamicObject old = service.loadSingle(id);
            if (old != null) {
                service.deleteByFilter(new QFilter("id", "=", id));
                commands.add(areaStyleCommand(old.getString("areapoint"), null));
            }
        }
        DynamicObject saved = null;
        for (Map.Entry<SpreadSelector, AutoAreaSettingDto> e : areas.entrySet()) {
            AutoAreaSettingDto dto = e.getValue();
            // Only ADD entries are saved; other entries count only through the deletion above.
            if (dto.getOperate() != OperateEnum.ADD) {
                continue;
            }
            // The id is reset so each area is saved as a new record, and its position comes from
            // the map key's rectangle.
            dto.setId(0L);
            dto.setAreaPoint(e.getKey().getRect());
            saved = dto.convertDynamicObject();
            service.save(saved);
            commands.add(areaStyleCommand(e.getKey().getRect(), AreaSettingEnum.SYS_AUTO_NUM));
        }
        // Only the last saved area drives this update: other auto areas of the same version and
        // analysis object take its org and period fields, and the query also returns that saved
        // area itself.
        if (saved != null && saved.get("analyseobject") != null) {
            for (DynamicObject other : service.loadDynamicObjectArray(new QFilter("repentryid", "=", saved.get("repentryid")),
                new QFilter("analyseobject", "=", saved.get("analyseobject")))) {
                for (String key : new String[] {"fillorg", "fillorgrange", "dateperiod", "dateperiodrange"}) {
                    other.set(key, saved.get(key));
                }
                service.save(other);
            }
        }
        // Sends all clear and paint commands in one batch.
        sendCommands(param, commands);
    }

    /**
     * 校验规则设置页返回的规则：替换选中区域内原有的规则，每条子分录存为一条规则（没有目标值的不存）
     */
    public static void setDataValidation(DynamicObject validator, SpreadModelParam param) {
        if (validator == null) {
            return;
        }
        RptTplValidatorService service = RptTplValidatorService.getInstance();
        SpreadSelector selector = selectorOf(param.getView());
        // Without a cached selection nothing is cleared, and the new rules are simply added.
        if (selector != null) {
            param.setSelector(selector);
            service.clearValidators(param);
        }
        for (DynamicObject entry : validator.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                // A sub-row without a target value is not saved.
                if (HRStringUtils.isEmpty(sub.getString("tarvalue"))) {
                    continue;
                }
                DynamicObject rule = service.generateEmptyDynamicObject();
                rule.set("reportconfid", validator.getLong("reportconfid"));
                rule.set("repentryid", validator.getLong("repentryid"));
                // An unnamed rule takes the parent entry's mname.
                rule.set("name", HRStringUtils.isEmpty(sub.getString("name")) ? entry.getString("mname") : sub.getString("name"));
                for (String key : new String[] {"point", "comparator", "tarvalue", "checklevel"}) {
                    rule.set(key, sub.getString(key));
                }
                // Joins point, comparator and target with spaces, e.g. "B3", ">", "0" gives "B3 >
                // 0".
                rule.set("expression", sub.getString("point") + " " + sub.getString("comparator") + " " + sub.getString("tarvalue"));
                service.save(rule);
            }
        }
    }

    /**
     * 打开选中区域的校验规则设置页（回调 soehrr_setvalidators），带区域内已有的规则
     */
    public static void showValidatorPage(SpreadModelParam param, AbstractFormPlugin plugin) {
        FormShowParameter parameter = areaPage("soehrr_setvalidators", param, plugin);
        if (parameter == null) {
            return;
        }
        IFormView view = param.getView();
        parameter.setCustomParam("id", String.valueOf(view.getModel().getDataEntity().getPkValue()));
        parameter.setCustomParam("number", view.getModel().getValue("number"));
        // Loads the rules of the current version and keeps those whose point intersects the
        // selection; they are passed to the page only when there are any.
        ArrayList<RepValidatorDto> rules = RptTplValidatorService.getInstance()
            .queryRptTplConfByEntryIds(Collections.singletonList((Long) parameter.getCustomParam("repentryid"))).stream()
            .map(RepValidatorDto.class::cast).filter(rule -> rule.getPoint() != null
                && intersects(AreaSettingDto.pointToSelector(rule.getPoint()), param.getSelector()))
            .collect(Collectors.toCollection(ArrayList::new));
        if (!rules.isEmpty()) {
            parameter.setCustomParam("soehrr_rpttplverrule", GzipTools.toByteSerialized(rules));
        }
        view.showForm(parameter);
    }

    /**
     * 打开自动取数设置页（回调 soehrr_rpttplarea_auto），带工作表的全部自动取数区域；
     * 选中区域在已有的自动取数区域内时设置的是该区域
     */
    public static void showAutoGetNumPage(SpreadModelParam param, AbstractFormPlugin plugin) {
        FormShowParameter parameter = areaPage("soehrr_rpttplarea_auto", param, plugin);
        if (parameter == null) {
            return;
        }
        ArrayList<AutoAreaSettingDto> autoAreas = RepCacheService.ins()
            .getExistAreaByType(param.getSheetManager().getInvoker(), AreaSettingEnum.SYS_AUTO_NUM).stream()
            .map(AutoAreaSettingDto.class::cast).collect(Collectors.toCollection(ArrayList::new));
        // All auto areas go to the page. The first one touching the selection is the area being
        // edited, and its own rectangle replaces the spread_selector set by areaPage.
        parameter.setCustomParam("alldata_spread_selector", GzipTools.toByteSerialized(autoAreas));
        autoAreas.stream().filter(area -> intersects(area.convert2Selector(), param.getSelector())).findFirst()
            .ifPresent(area -> {
                parameter.setCustomParam("soehrr_rpttplarea_auto", GzipTools.toByteSerialized(area));
                parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(area.convert2Selector()));
            });
        param.getView().showForm(parameter);
    }

    /**
     * 报表页选中区域的设置页：模板、正在编辑的版本分录和选中区域；没有选中区域或模板还没保存时提示，返回 null
     */
    private static FormShowParameter areaPage(String formId, SpreadModelParam param, AbstractFormPlugin plugin) {
        IFormView view = param.getView();
        SpreadSelector selector = selectorOf(view);
        // The entry id is 0 when there is no sheet manager or no stored version entry. A missing
        // selection is reported first, before an unsaved template.
        long entryId = param.getSheetManager() == null ? 0L
            : RepCacheService.ins().getRepEntryId(param.getSheetManager().getInvoker());
        if (selector == null || entryId == 0L) {
            view.showTipNotification(selector == null
                ? ResManager.loadKDString("请先选中单元格。", "RptTplFormHelper_1", "sihc-soehrr-business")
                : ResManager.loadKDString("请先保存报表模板。", "RptTplFormHelper_2", "sihc-soehrr-business"));
            return null;
        }
        // Stores the cached selection on param so that later steps, such as loadInSelection and
        // the validator filtering, use the same range.
        param.setSelector(selector);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        parameter.setCustomParam("reportconfid", view.getModel().getDataEntity().getPkValue());
        parameter.setCustomParam("repentryid", entryId);
        parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(selector));
        return parameter;
    }

    /**
     * 页面缓存中最近选中的区域，没有时为 null
     */
    public static SpreadSelector selectorOf(IFormView view) {
        String selector = view.getPageCache().get("spread_selector");
        // The cached selection is a base64-serialised SpreadSelector.
        return selector == null ? null : (SpreadSelector) SerializationUtils.deSerializeFromBase64(selector);
    }

    /**
     * 打开公式设置页（回调 soehrr_setformula）：表样按前端回传的 json 更新，选中的单元格及其位置交给设置页
     *
     * @param formula 公式类型（ExcelFormulaEnum 的名称）
     */
    public static void showFormulaPage(String formula, AbstractFormPlugin plugin, SpreadModelParam param, String spreadJson) {
        IFormView view = param.getView();
        if (HRStringUtils.isNotEmpty(spreadJson)) {
            // Refreshes the cache from the client json first, so the cell read below is current.
            SpreadCommandHelper.genSheetManagerByView(view, spreadJson);
        }
        SpreadSelector selector = param.getSelector();
        // Only the top-left cell of the selection takes the formula.
        Cell cell = SheetManager.getSheetFromJsonStr(view.getPageCache().get(SHEET_CACHE))
            .getCell(selector.getStartRow(), selector.getStartCol());
        if (cell == null) {
            return;
        }
        // Stored as xy2Pos(col, row); saveFormulaCell splits it back and removes it.
        view.getPageCache().put(FORMULA_CELL_CACHE, ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_setformula");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_setformula"));
        // Runs on the sample page, so the template id comes from the parent view.
        parameter.setCustomParam("id", String.valueOf(view.getParentView().getModel().getDataEntity().getPkValue()));
        parameter.setCustomParam("number", view.getModel().getValue("number"));
        parameter.setCustomParam("cell", GzipTools.toByteSerialized(cell));
        parameter.setCustomParam("formula", formula);
        view.showForm(parameter);
    }

    /**
     * 区域底色的命令；type 为 null 时清除底色
     */
    public static SpreadCommand areaStyleCommand(String areaPoint, AreaSettingEnum type) {
        // An empty style map over the range clears the background; a type sets its colour, e.g.
        // SYS_AUTO_NUM for new auto areas.
        Map<String, Object> style = type == null ? new LinkedHashMap<>() : MapInitHelper.ofMap("backColor", type.getColor());
        return new SetCellStyleCommand(MapInitHelper.<String, Object>ofMap("style", style, "range",
            SpreadCommandHelper.getRangeMap(AreaSettingDto.pointToSelector(areaPoint))));
    }

    public static void sendCommands(SpreadModelParam param, List<SpreadCommand> commands) {
        // An empty list makes no client call.
        if (!commands.isEmpty()) {
            SpreadBatchInvoker.getInstance(param, commands).call();
        }
    }

    public static boolean intersects(SpreadSelector a, SpreadSelector b) {
        // Inclusive bounds: rows 1–3 and 3–5 intersect because they share row 3, while rows 1–2
        // and 3–5 do not.
        return a.getStartRow() <= b.getEndRow() && b.getStartRow() <= a.getEndRow()
            && a.getStartCol() <= b.getEndCol() && b.getStartCol() <= a.getEndCol();
    }

    /**
     * 页面缓存中工作簿的 json（压缩）
     */
    public static String getCachedSpreadJson(IFormView view) {
        String cache = view.getPageCache().get(SHEET_CACHE);
        // The cache holds a json object whose spreadJson field is the compressed workbook.
        return cache == null ? null : JSON.parseObject(cache).getString("spreadJson");
    }

    /**
     * 报表页工作簿写入页面缓存，已有报表页时也写入正在编辑版本的 json_tag
     */
    public static void cacheReportSheet(IFormView view, SheetManager sheet) {
        // The cache is always written, while json_tag is written only when it is already
        // non-empty, so a version without a report page does not get one here.
        sheet.setSheetCache(view);
        DynamicObject entry = RptTplService.getInstance().getNowEditEntry(view.getModel().getDataEntity(true));
        if (entry != null && HRStringUtils.isNotEmpty(entry.getString("json_tag"))) {
            entry.set("json_tag", getCachedSpreadJson(view));
        }
    }
}
