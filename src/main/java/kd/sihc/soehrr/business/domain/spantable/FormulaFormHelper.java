/*
 * Supports cross-report references on the formula and validation setting pages. initDropDownList
 * fills tarreport with template numbers. addSheetByTableNo copies the chosen template's report
 * sheet into the page's cached workbook, records it under newSheetName and activates it. areaRef
 * compares newSheetName with the page's number parameter to decide whether a selection gets a
 * sheet prefix. fillFormulaArea then places that reference inside the formula's parentheses.
 */
package kd.sihc.soehrr.business.domain.spantable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * 跨表取数（公式设置页、校验规则设置页）：取数报表（tarreport）的下拉项为报表模板编码，选中的报表的报表页加入设置页的表格；
 * 在表格中选择的区域写入公式或表达式，引用其他报表时带工作表名（如 "RT02!B2:C3"）
 */
public final class FormulaFormHelper {

    /** 设置页的自定义参数：表格当前的工作表 */
    public static final String NEW_SHEET_NAME = "newSheetName";

    private FormulaFormHelper() {
    }

    /**
     * 取数报表的下拉项：本模板在前，其后为其他已有报表页、未禁用的模板（值为编码，显示编码和名称）
     *
     * @param id 本模板 id
     * @param srcSheetNumber 本模板编码（工作表名）
     */
    public static void initDropDownList(long id, String srcSheetNumber, IFormView view) {
        RptTplService service = RptTplService.getInstance();
        // An id of 0 skips the query, and the first item's caption then falls back to the bare
        // number.
        DynamicObject own = id == 0L ? null : service.loadSingle(id);
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(caption(srcSheetNumber, own)), srcSheetNumber));
        // The own number is skipped to avoid a second entry for it, and templates without any
        // json_tag are left out.
        for (DynamicObject tpl : service.loadDynamicObjectArray(new QFilter("enable", "!=", "0"))) {
            String number = tpl.getString("number");
            if (!HRStringUtils.equals(number, srcSheetNumber) && reportJson(tpl) != null) {
                items.add(new ComboItem(new LocaleString(caption(number, tpl)), number));
            }
        }
        view.<ComboEdit>getControl("tarreport").setComboItems(items);
    }

    private static String caption(String number, DynamicObject tpl) {
        // A template with a name shows the number, a space and the name. Otherwise only the number
        // is shown.
        return tpl == null || HRStringUtils.isEmpty(tpl.getString("name")) ? number : number + " " + tpl.getString("name");
    }

    /**
     * 下拉项对应的报表编码
     */
    public static String getSpanSheetNumber(String dropDownValue) {
        // Null or empty input gives null, and surrounding spaces are trimmed off.
        return HRStringUtils.isEmpty(dropDownValue) ? null : dropDownValue.trim();
    }

    /**
     * 下拉项对应的报表模板 id，没有时为 0
     */
    public static long getSpanSheetId(String dropDownValue) {
        // Uses nullable true, so a missing template yields 0 rather than the id of an empty
        // object.
        DynamicObject tpl = RptTplService.getInstance().queryFieldByNumber(getSpanSheetNumber(dropDownValue), true,
            new String[] {"id"});
        return tpl == null ? 0L : tpl.getLong("id");
    }

    /**
     * 报表的报表页加入设置页的工作簿（已有时不再加入）并切换到该工作表
     */
    public static void addSheetByTableNo(String tplNumber, SpreadModelParam param, IFormView view) {
        if (HRStringUtils.isEmpty(tplNumber)) {
            return;
        }
        String cached = RptTplFormHelper.getCachedSpreadJson(view);
        // Without a cached workbook, the work starts from an empty JSON object.
        JSONObject workbook = cached == null ? new JSONObject() : SpreadJsonHelper.getSpreadJsonByUncompress(cached);
        JSONObject sheets = workbook.getJSONObject("sheets");
        if (sheets == null) {
            sheets = new JSONObject();
            workbook.put("sheets", sheets);
        }
        // Sheets are keyed by template number, so a sheet that is already present is reused
        // without being reloaded.
        boolean added = !sheets.containsKey(tplNumber);
        if (added) {
            JSONObject sheet = reportSheet(tplNumber);
            if (sheet == null) {
                view.showTipNotification(ResManager.loadKDString("所选报表还没有报表页。", "FormulaFormHelper_0",
                    "sihc-soehrr-business"));
                return;
            }
            sheet.put("name", tplNumber);
            // The index is set to the current sheet count so the new sheet goes last. For example,
            // with two sheets it gets index 2.
            sheet.put("index", sheets.size());
            // The copied sheet drops its isSelected flag. The active sheet is set by the command
            // at the end.
            sheet.remove("isSelected");
            sheets.put(tplNumber, sheet);
        }
        // The workbook is recompressed and cached even when no sheet was added.
        String json = GzipTools.compressJson(workbook.toJSONString());
        new SheetManager(tplNumber, json).setSheetCache(view);
        FormShowParameter parameter = view.getFormShowParameter();
        // newSheetName is stored in the cached show parameter, so areaRef later reads this sheet.
        parameter.setCustomParam(NEW_SHEET_NAME, tplNumber);
        view.cacheFormShowParameter();
        // The client receives the full JSON and the sheet lock only when a sheet was added. Only
        // the added sheet is locked.
        if (added) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), json);
            SpreadClientInvoker.invokeLockSheetMethod(param.getProxy(), param.getSpreadKey(),
                Collections.singletonList(tplNumber));
        }
        new SetActiveSheetCommand(tplNumber).invokeMethod(param);
    }

    /**
     * 选中区域的引用：在其他报表的工作表上、或 withSheet 时带工作表名
     */
    public static String areaRef(IFormView view, SpreadSelector selector, boolean withSheet) {
        FormShowParameter parameter = view.getFormShowParameter();
        String number = parameter.getCustomParam("number");
        String sheet = parameter.getCustomParam(NEW_SHEET_NAME);
        // When newSheetName is empty, the page's own number is used as the sheet.
        sheet = HRStringUtils.isEmpty(sheet) ? number : sheet;
        // Example: with number RT01, sheet RT02 and rect B2:C3 the result is RT02!B2:C3. On RT01
        // with withSheet false the result is just B2:C3.
        return withSheet || !HRStringUtils.equals(sheet, number) ? sheet + "!" + selector.getRect() : selector.getRect();
    }

    /**
     * 区域填入公式的括号：replace 时替换括号内原有的区域（第一次选择），否则作为又一个参数加在后面
     */
    public static String fillFormulaArea(String formula, String area, boolean replace) {
        String text = formula == null ? "" : formula;
        int open = text.indexOf('(');
        // The first '(' and the last ')' are used, so nested parentheses stay inside the inner
        // text.
        int close = text.lastIndexOf(')');
        if (open < 0 || close < open) {
            // Example: "SUM" with area B2 becomes "SUM(B2)". A null formula becomes "(B2)".
            return text + "(" + area + ")";
        }
        String inner = text.substring(open + 1, close).trim();
        // Example: for "SUM(A1)" and B2, replace true gives "SUM(B2)" and replace false gives
        // "SUM(A1,B2)". Empty parentheses always take the area alone.
        inner = replace || inner.isEmpty() ? area : inner + "," + area;
        return text.substring(0, open + 1) + inner + text.substring(close);
    }

    /**
     * 报表的报表页工作表（正在编辑版本的报表页，没有时为其他版本的），没有时为 null
     */
    private static JSONObject reportSheet(String number) {
        String json = reportJson(RptTplService.getInstance().queryFieldByNumber(number, true, new String[] {"entryentity"}));
        JSONObject sheets = json == null ? null : SpreadJsonHelper.getSpreadJsonByUncompress(json).getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        // The sheet named like the number is preferred. Otherwise the first name in the sheet list
        // is used.
        return sheets.containsKey(number) ? sheets.getJSONObject(number)
            : sheets.getJSONObject(SpreadJsonHelper.getSheetNameList(SpreadJsonHelper.getSpreadJsonByUncompress(json)).get(0));
    }

    private static String reportJson(DynamicObject tpl) {
        if (tpl == null) {
            return null;
        }
        DynamicObject edit = RptTplService.getInstance().getNowEditEntry(tpl);
        if (edit != null && HRStringUtils.isNotEmpty(edit.getString("json_tag"))) {
            return edit.getString("json_tag");
        }
        // The fallback keeps the last non-empty json_tag in entry order, because the reduce step
        // always keeps the later value.
        return tpl.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("json_tag"))
            .filter(HRStringUtils::isNotEmpty).reduce((a, b) -> b).orElse(null);
    }
}
