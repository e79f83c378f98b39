/*
 * Reads and lays out the sheet list of a fill task's workbook. Sheet names come from the json
 * stored in the trepcontent_tag field (uncompressed first) or from an already parsed spread json,
 * display names come from a report template lookup, and the sheetcombo field holds the current
 * sheet. initEntrySpreadData fills the combo and the sheet cache, and setEnableStep then enables
 * the step buttons from the combo's value. The area lookups return an empty list when there is no
 * sheet manager, invoker or cached dto list.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 填报任务帮助类
 */
public class FillTaskHelper {

    /** 任务上保存的压缩工作簿 json */
    private static final String SPREAD_JSON_FIELD = "trepcontent_tag";

    /** 当前工作表（报表模板编码）的下拉框 */
    private static final String SHEET_COMBO = "sheetcombo";

    /**
     * 任务各工作表（报表模板编码）的名称，按工作表顺序
     */
    public static List<String> getOrderSheetNames(IFormView view) {
        return getOrderSheetNames(view.getModel());
    }

    /**
     * 任务各工作表（报表模板编码）的名称，按工作表顺序；任务没有保存工作簿时为空
     */
    public static List<String> getOrderSheetNames(IDataModel model) {
        String json = (String) model.getValue(SPREAD_JSON_FIELD);
        // The stored json is decompressed before the names are read, and the order of the returned
        // list sets the order used for stepping.
        return SpreadJsonHelper.getSheetNameList(SpreadJsonHelper.getSpreadJsonByUncompress(json));
    }

    /**
     * 任务的压缩工作簿 json，没有时为 null
     */
    public static String getJson(IFormView view) {
        return (String) view.getModel().getValue(SPREAD_JSON_FIELD);
    }

    /**
     * 工作表下拉框：各表（模板名称，值为模板编码），当前为选中的（否则第一张）表；工作簿写入页面缓存
     */
    public static void initEntrySpreadData(IFormView view, JSONObject spreadJson) {
        List<String> sheetNames = SpreadJsonHelper.getSheetNameList(spreadJson);
        Map<String, String> names = ServiceFactory.getService(RptTplQueryService.class).queryNameByNumber(sheetNames);
        ComboEdit combo = view.getControl(SHEET_COMBO);
        combo.setComboItems(sheetNames.stream()
            .map(n -> new ComboItem(new LocaleString(names.getOrDefault(n, n)), n)).collect(Collectors.toList()));
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        // The first sheet flagged isSelected becomes current; with none flagged the first sheet is
        // used, and with no sheets the combo is set to null.
        String active = sheetNames.stream().filter(n -> sheets.getJSONObject(n).getBooleanValue("isSelected"))
            .findFirst().orElse(sheetNames.isEmpty() ? null : sheetNames.get(0));
        view.getModel().beginInit();
        view.getModel().setValue(SHEET_COMBO, active);
        view.getModel().endInit();
        // The full workbook json is handed to the sheet manager built for this view.
        SpreadCommandHelper.genSheetManagerByView(view, spreadJson.toJSONString());
    }

    /**
     * 上一张、下一张按钮：当前表为第一张时不可上一张，为最后一张时不可下一张
     */
    public static void setEnableStep(IFormView view, JSONObject spreadJson) {
        List<String> sheetNames = SpreadJsonHelper.getSheetNameList(spreadJson);
        int index = sheetNames.indexOf((String) view.getModel().getValue(SHEET_COMBO));
        // With sheets A, B and C: at A only next is enabled, at C only previous, and a combo value
        // not in the list gives -1 and disables both.
        view.setEnable(index > 0, "filltaskpreviousstep");
        view.setEnable(index >= 0 && index < sheetNames.size() - 1, "filltasknextstep");
    }

    /**
     * 当前工作表缓存的报表设置，没有时为空
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam param) {
        // Without a sheet manager an empty list is returned instead of null.
        return param.getSheetManager() == null ? new ArrayList<>() : dtos(param.getSheetManager().getInvoker());
    }

    /**
     * 该工作表（报表模板编码）缓存的报表设置，没有时为空
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam param, String sheetName) {
        return param.getSheetManager() == null ? new ArrayList<>()
            : dtos(param.getSheetManager().getInvokerByName(sheetName));
    }

    private static List<ReportCacheDto> dtos(CacheObjInvoker invoker) {
        // A list returned here may be the invoker's own cached list rather than a copy.
        return invoker == null || invoker.getCacheDtos() == null ? new ArrayList<>() : invoker.getCacheDtos();
    }
}
