/*
 * Runs the template dialogs through the shell: the formula dialog opened from the sample spread,
 * the validation-rule dialog, the group-item picker and the auto get-number area dialog. Each test
 * checks what the dialog writes to the store, the page cache or output. templates and autoDialog
 * seed data and open pages in a known state, while sel and callBack build the spread events the
 * dialogs react to. The last two tests call the expression helpers and the area splitter directly.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.business.listener.validator.AfterSelectValidatorListener;

/** the template dialogs: formula, validation rules, group items, auto get-number areas; and their rules */
public class TplDialogsTest {

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
    }

    /** RT02 (100001, editing row 100002) with a report page; RT01 (100003, row 100004) with its sample only */
    private static void templates() {
        // Only RT02's editing row holds compressed sheet JSON, which the validation dialog works
        // on; RT01 gets no json_tag.
        String json = GzipTools.compressJson("{\"sheets\":{\"RT02\":{\"name\":\"RT02\",\"index\":0}}}");
        Shell.run("data soehrr_rpttpl {\"number\":\"RT02\",\"islocksample\":true,\"entryentity\":[{\"isnowedit\":true,"
            + "\"json_tag\":\"" + json + "\"}]}", "data soehrr_rpttpl {\"number\":\"RT01\",\"entryentity\":[{\"isnowedit\":true}]}");
    }

    /**
     * Rows and columns are zero-based comma lists, so sel("2", "1") selects B3 and sel("5,6",
     * "1,2,3") selects B6:D7.
     */
    private static String sel(String rows, String cols) {
        return "spread selectedSpread {\"selRows\":[" + rows + "],\"selCols\":[" + cols + "]}";
    }

    /**
     * data is inserted as raw JSON, so a string payload must arrive already quoted, as "\"\""
     * does.
     */
    private static String callBack(String method, String data) {
        return "spread invokePluginMethod {\"method\":\"" + method + "\",\"data\":" + data + "}";
    }

    @Test
    public void formulaGetsTheChosenAreasAndGoesBackToTheSampleCell() {
        templates();
        String sample = "{\"sheets\":{\"RT01\":{\"name\":\"RT01\",\"index\":0}}}";
        // B3 is selected in the sample and a SUM formula dialog is opened there; saving with no
        // area chosen gives the choose-area tip.
        Shell.run("open soehrr_rpttpl 100003", "in soehrr_rptsample " + sel("2", "1"),
            "in soehrr_rptsample " + callBack("openFormulaJson_SUM", sample), "op do_save");
        assertTrue(Out.has("[tip] 请选择计算区。"));
        // Choosing B1:B2 and then A1 with RT02 as target builds SUM(B1:B2,RT02!A1). Saving returns
        // it as the cell formula and asks the sample for getFormula4SaveSheet, whose callback
        // writes it into the cached sheet at row 2, column 1 (B3).
        Shell.run(sel("0,1", "1"), "set tarreport \"RT02\"", sel("0", "0"), "op do_save");
        assertTrue(Out.has("returns {\"cell\":{\"formula\":\"SUM(B1:B2,RT02!A1)\"}}"));
        assertTrue(Out.has("spreadap.getFormula [{\"method\":\"getFormula4SaveSheet\"}]"));
        Shell.run("in soehrr_rptsample " + callBack("getFormula4SaveSheet", sample));
        // soehrr_rptsample-2 is the view key of the sample page opened from the template.
        SheetManager sheet = SheetManager.getSheetFromJsonStr(
            Host.view("soehrr_rptsample-2").getPageCache().get("spread_table_data_cache"));
        assertEquals("SUM(B1:B2,RT02!A1)", sheet.getCell(2, 1).getFormula());
    }

    @Test
    public void aSecondCellGetsItsOwnFormula() {
        templates();
        String sample = "{\"sheets\":{\"RT01\":{\"name\":\"RT01\",\"index\":0}}}";
        Shell.run("open soehrr_rpttpl 100003", "in soehrr_rptsample " + sel("2", "1"),
            "in soehrr_rptsample " + callBack("openFormulaJson_SUM", sample), "close", "in soehrr_rptsample " + sel("3", "3"),
            "in soehrr_rptsample " + callBack("openFormulaJson_SUM", sample));
        // After the first dialog is closed and a second is opened on row 3, column 3, the cache
        // must name D4, not the earlier B3.
        assertTrue(Out.has("[cache] formula_cell = D4"));
        // The second formula, SUM(B2), must land at D4, the cell its own dialog was opened on.
        Shell.run(sel("1", "1"), "op do_save", "in soehrr_rptsample " + callBack("getFormula4SaveSheet", sample));
        SheetManager sheet = SheetManager.getSheetFromJsonStr(
            Host.view("soehrr_rptsample-2").getPageCache().get("spread_table_data_cache"));
        assertEquals("SUM(B2)", sheet.getCell(3, 3).getFormula());
    }

    @Test
    public void validationRulesAreBuiltStoredAndShownAgain() {
        templates();
        // On RT02's next step, B2:B3 is selected and becomes the rule's point. A new row named
        // with comparator "=" gets its target from B4 and B5 with a subtract between.
        Shell.run("open soehrr_rpttpl 100001", "op nextstep", sel("1,2", "1"), callBack("setValidator", "\"\""),
            "op newentry", "set name \"合计\"", "set comparator \"=\"", sel("3", "1"), "op do_add", "op do_sub",
            sel("4", "1"), "op do_add", "op do_save");
        DynamicObject rule = Store.query("soehrr_rpttplverrule").get(0);
        assertEquals("RT02!B2:B3", rule.getString("point"));
        assertEquals("RT02!B4 - RT02!B5", rule.getString("tarvalue"));
        assertEquals("合计", rule.getString("name"));
        assertEquals(100002L, rule.getLong("repentryid"));
        // The rule is stored against the editing row 100002, and opening the validator again shows
        // the saved target.
        Shell.run(callBack("setValidator", "\"\""), "show tarvalue");
        assertTrue(Out.has("[show] tarvalue = RT02!B4 - RT02!B5"));
    }

    /** the analysis object 100005 with indicators and a dimension "dept" of two groups, the auto dialog on B6:D7 */
    private static void autoDialog() {
        // Analysis object 100005 gets two indicator fields and the dimension dept, whose groups
        // D01 and D02 follow; the auto dialog opens on B6:D7.
        templates();
        Shell.run("data hrptmc_anobj {\"number\":\"HC\"}");
        for (String field : new String[] {"headcount\",\"fieldtype\":\"index", "salary\",\"fieldtype\":\"index",
            "dept\",\"fieldtype\":\"dim"}) {
            Shell.run("data hrptmc_anobjfield {\"anobj\":100005,\"number\":\"" + field + "\"}");
        }
        Shell.run("data hrptmc_anobjgroup {\"anobj\":100005,\"field\":\"dept\",\"number\":\"D01\",\"name\":\"研发部\"}",
            "data hrptmc_anobjgroup {\"anobj\":100005,\"field\":\"dept\",\"number\":\"D02\",\"name\":\"销售部\"}",
            "open soehrr_rpttpl 100001", "op nextstep", sel("5,6", "1,2,3"), callBack("autoGetNum", "\"\""));
    }

    @Test
    public void groupItemsFillTheRowOfTheAutoDialog() {
        autoDialog();
        // With the object chosen and dept set in row 0, groupitems opens its picker. Picking list
        // row 1 takes the second group, so its name and id 100010 are shown.
        Shell.run("click analyseobject", "return {\"anObjId\":100005}", "set groupv \"dept\" 0", "click groupitems");
        assertTrue(Out.has("[form] open soehrr_groupitems"));
        Shell.run("row entryentity 1", "op do_save", "show groupitems", "show groupentry");
        assertTrue(Out.has("[show] groupitems = 销售部"));
        assertTrue(Out.has("[show] groupentry = 100010"));
    }

    @Test
    public void autoAreaNeedsItsObjectAndCompleteRowsThenSplitsIntoStoredAreas() {
        autoDialog();
        // Clicking colv before an object is chosen gives a tip and is cancelled.
        Shell.run("click colv");
        assertTrue(Out.has("[tip] 请先选择分析对象，再选择列指标"));
        assertTrue(Out.has("[click] colv cancelled"));
        // With only row 0 of the two row lines filled, ensure is cancelled by the incomplete-rows
        // tip.
        Shell.run("f7 analyseobject", "return {\"anObjId\":100005}", "set groupv \"dept\" 0", "click groupitems",
            "op do_save", "op ensure");
        assertTrue(Out.has("[tip] 请完善行指标配置。"));
        assertTrue(Out.has("[op] ensure cancelled"));
        // Once row 1 has the second group and columns 0 and 2 have headcount and salary, ensure
        // stores two areas, B6:B7 and D6:D7, and skips column C, which has no indicator. D6:D7 is
        // shaded with back colour FCE4D6 at row 5, column 3, zero-based.
        Shell.run("row rowentryentity 1", "set groupv \"dept\" 1", "click groupitems", "op do_save",
            "set colv \"headcount\" 0", "set colv \"salary\" 2", "op ensure");
        List<DynamicObject> areas = Store.query("soehrr_rpttplarea_auto");
        assertEquals(2, areas.size());
        assertEquals("B6:B7", areas.get(0).getString("areapoint"));
        assertEquals("D6:D7", areas.get(1).getString("areapoint"));
        assertEquals("salary", areas.get(1).getDynamicObjectCollection("colentryentity").get(0).getString("colv"));
        assertTrue(Out.has("{\"style\":{\"backColor\":\"#FCE4D6\"},\"range\":{\"row\":5,\"col\":3,\"rowCount\":2,\"colCount\":1}}"));
    }

    @Test
    public void expressionsTakeAreasAsOperandsOrFormulaArguments() {
        // appendOperand appends to null, after an operator or after an opening parenthesis. It
        // replaces a trailing operand (B2 becomes C3) and leaves text that ends in a closing
        // parenthesis unchanged.
        assertEquals("A1", AfterSelectValidatorListener.appendOperand(null, "A1"));
        assertEquals("A1 + B2", AfterSelectValidatorListener.appendOperand("A1 + ", "B2"));
        assertEquals("( B2", AfterSelectValidatorListener.appendOperand("( ", "B2"));
        assertEquals("A1 + C3", AfterSelectValidatorListener.appendOperand("A1 + B2", "C3"));
        assertEquals("( A1 ) ", AfterSelectValidatorListener.appendOperand("( A1 ) ", "C3"));
        // fillFormulaArea fills an empty SUM(), replaces the arguments when the flag is true and
        // otherwise appends the area after a comma.
        assertEquals("SUM(B1:B2)", FormulaFormHelper.fillFormulaArea("SUM()", "B1:B2", false));
        assertEquals("SUM(C1)", FormulaFormHelper.fillFormulaArea("SUM(B1:B2)", "C1", true));
        assertEquals("SUM(B1:B2,RT02!C1)", FormulaFormHelper.fillFormulaArea("SUM(B1:B2)", "RT02!C1", false));
    }

    @Test
    public void areasSplitByRowGroupsAndColumnsWithIndicators() {
        // The first two row dims share dept and the third is age; column index 2 has no indicator.
        AutoAreaSettingDto dto = new AutoAreaSettingDto();
        dto.setRowDims(new ArrayList<>(Arrays.asList(new RowDim(1, "2", "dept", "a", 1L), new RowDim(2, "3", "dept", "b", 2L),
            new RowDim(3, "4", "age", "c", 3L))));
        dto.setColIndexList(new ArrayList<>(Arrays.asList(new ColIndex(1, "x"), new ColIndex(2, null), new ColIndex(3, "y"),
            new ColIndex(4, "z"))));
        // The selection covers rows 1 to 3 and columns 1 to 4. It splits into one area per run of
        // rows with the same field and per run of columns with indicators, giving B2:B3, D2:E3, B4
        // and D4:E4 in that order.
        Map<SpreadSelector, AutoAreaSettingDto> areas = RptTplAutoAreaService.ins().splitAreaByAuto(
            new SpreadSelector(1, 1, 3, 4), dto);
        List<String> points = new ArrayList<>();
        areas.values().forEach(a -> points.add(a.getAreaPoint() + " " + a.getRowDims().size() + "x" + a.getColIndexList().size()));
        assertEquals(Arrays.asList("B2:B3 2x1", "D2:E3 2x2", "B4 1x1", "D4:E4 1x2"), points);
    }
}
