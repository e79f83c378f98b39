package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.RptTplToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.cache.RptConfService;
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
        if (entry == null) {
            model.beginInit();
            int row = model.createNewEntryRow("entryentity");
            model.setValue("isnowedit", Boolean.TRUE, row);
            model.endInit();
            model.setDataChanged(false);
        }
        String number = (String) model.getValue("number");
        String json = entry == null ? null : entry.getString("json_tag");
        String sheetJson = HRStringUtils.isEmpty(json) ? SoeHrrPageUtils.getSpreadJsonByPView(view) : json;
        new SheetManager(HRStringUtils.isEmpty(number) ? null : number, sheetJson).setSheetCache(view);
        if (HRStringUtils.isNotEmpty(json)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), json);
        }
    }

    /**
     * 周期报表分类才显示期间类型
     */
    public static void isShowPeriodType(IFormView view, DynamicObject rptClassify) {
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
        view.getPageCache().remove(SAMPLE_JSON_CACHE);
        IDataModel model = view.getModel();
        DynamicObject entry = RptTplService.getInstance().getNowEditEntry(model.getDataEntity(true));
        entry.set("samplejson_tag", json);
        boolean stepOn = "0".equals(onlySaveSample);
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
        view.invokeOperation("save", option);
        if (stepOn) {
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
        areas.add(list ? AreaSettingEnum.DYNAMIC : AreaSettingEnum.FILL);
        if (list && RptTypeEnum.STATISTICS.getType().equals(model.getValue("rpttype"))) {
            areas.add(AreaSettingEnum.TOTAL_SUMMARY);
        }
        areas.add(AreaSettingEnum.LOCK);
        List<String> groups = areas.stream().map(a -> a.name().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        groups.add("validator");
        new RptTplToolbarGroupsCommand(groups).invokeMethod(param);
    }

    /**
     * 删除与选中区域相交的区域并清除底色；checkValidator 时选中区域内还有校验规则则询问是否一并删除（DEL_DATA_CHECK）
     */
    public static void clearArea(SpreadModelParam param, AbstractFormPlugin plugin, boolean checkValidator) {
        SpreadSelector selector = param.getSelector();
        List<AreaSettingDto> areas = RepCacheService.ins().getAreas(param.getSheetManager().getInvoker()).stream()
            .filter(area -> intersects(area.convert2Selector(), selector)).collect(Collectors.toList());
        RptConfService.deleteAll(RepCacheService.rptConfServices(), areas);
        sendCommands(param, areas.stream().map(area -> areaStyleCommand(area.getAreaPoint(), null))
            .collect(Collectors.toList()));
        if (checkValidator && RptTplValidatorService.getInstance().loadInSelection(param).length > 0) {
            param.getView().showConfirm(ResManager.loadKDString("选中区域设置了校验规则，是否一并删除？", "RptTplFormHelper_0",
                "sihc-soehrr-business"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CallBackEnum.DEL_DATA_CHECK.getM(), plugin));
        }
    }

    /**
     * 画出自动取数区域（区域已由其设置页保存）
     */
    public static void drawAutoArea(Map<SpreadSelector, AutoAreaSettingDto> areas, SpreadModelParam param) {
        if (areas == null) {
            return;
        }
        sendCommands(param, areas.entrySet().stream().filter(e -> e.getValue().getAreaSetting() != null)
            .map(e -> areaStyleCommand(e.getKey().getRect(), e.getValue().getAreaSetting()))
            .collect(Collectors.toList()));
    }

    /**
     * 保存校验规则设置页返回的校验规则
     */
    public static void setDataValidation(DynamicObject validator, SpreadModelParam param) {
        if (validator != null) {
            RptTplValidatorService.getInstance().save(validator);
        }
    }

    /**
     * 打开公式设置页（回调 soehrr_setformula）：表样按前端回传的 json 更新，选中的单元格及其位置交给设置页
     *
     * @param formula 公式类型（ExcelFormulaEnum 的名称）
     */
    public static void showFormulaPage(String formula, AbstractFormPlugin plugin, SpreadModelParam param, String spreadJson) {
        IFormView view = param.getView();
        if (HRStringUtils.isNotEmpty(spreadJson)) {
            SpreadCommandHelper.genSheetManagerByView(view, spreadJson);
        }
        SpreadSelector selector = param.getSelector();
        Cell cell = SheetManager.getSheetFromJsonStr(view.getPageCache().get(SHEET_CACHE))
            .getCell(selector.getStartRow(), selector.getStartCol());
        if (cell == null) {
            return;
        }
        view.getPageCache().put(FORMULA_CELL_CACHE, ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_setformula");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_setformula"));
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
        Map<String, Object> style = type == null ? new LinkedHashMap<>() : MapInitHelper.ofMap("backColor", type.getColor());
        return new SetCellStyleCommand(MapInitHelper.<String, Object>ofMap("style", style, "range",
            SpreadCommandHelper.getRangeMap(AreaSettingDto.pointToSelector(areaPoint))));
    }

    public static void sendCommands(SpreadModelParam param, List<SpreadCommand> commands) {
        if (!commands.isEmpty()) {
            SpreadBatchInvoker.getInstance(param, commands).call();
        }
    }

    public static boolean intersects(SpreadSelector a, SpreadSelector b) {
        return a.getStartRow() <= b.getEndRow() && b.getStartRow() <= a.getEndRow()
            && a.getStartCol() <= b.getEndCol() && b.getStartCol() <= a.getEndCol();
    }

    /**
     * 页面缓存中工作簿的 json（压缩）
     */
    public static String getCachedSpreadJson(IFormView view) {
        String cache = view.getPageCache().get(SHEET_CACHE);
        return cache == null ? null : JSON.parseObject(cache).getString("spreadJson");
    }

    /**
     * 报表页工作簿写入页面缓存，已有报表页时也写入正在编辑版本的 json_tag
     */
    public static void cacheReportSheet(IFormView view, SheetManager sheet) {
        sheet.setSheetCache(view);
        DynamicObject entry = RptTplService.getInstance().getNowEditEntry(view.getModel().getDataEntity(true));
        if (entry != null && HRStringUtils.isNotEmpty(entry.getString("json_tag"))) {
            entry.set("json_tag", getCachedSpreadJson(view));
        }
    }
}
