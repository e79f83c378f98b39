/*
 * Tests the report template form and its embedded sample page, with the browser's spread replies
 * given by answer. A new template opens the sample page only once its number is valid and
 * getFormula is answered. Saving the sample, stepping to the second page, submit, audit, modify
 * and collect-type changes are then checked against the stored soehrr_rpttpl and soehrr_rpttplarea
 * rows. lockedTemplate stores a template with a locked sample and areas of the given types, for
 * tests that open an existing template.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public class RptTplFormTest {

    /** the browser's answer to a GetFormulaCommand / GetSpreadJsonCommand: the workbook with one cell */
    static String answer(String method, String sheet, String cell) {
        // Puts the single cell at row 1, column 1 (B2) of the named sheet; method names the
        // request being answered.
        return "spread invokePluginMethod {\"method\":\"" + method + "\",\"data\":{\"sheets\":{\"" + sheet + "\":{\"name\":\""
            + sheet + "\",\"index\":0,\"data\":{\"dataTable\":{\"1\":{\"1\":" + cell + "}}}}}}}";
    }

    /** template RT01 (100001) with its editing version row 100002, locked sample, and areas of the given types */
    static void lockedTemplate(String... areaTypes) {
        // As the first records after reset, the template gets id 100001 and its editing row
        // 100002.
        Shell.run("data soehrr_rpttpl {\"number\":\"RT01\",\"name\":\"人数表\",\"islocksample\":true,"
            + "\"entryentity\":[{\"isnowedit\":true}]}");
        // areaTypes[i] is paired with points[i], so at most three areas can be given.
        String[] points = {"B2:D4", "B5:D5", "A1:D1"};
        for (int i = 0; i < areaTypes.length; i++) {
            Shell.run("data soehrr_rpttplarea {\"reportconfid\":100001,\"repentryid\":100002,\"areatype\":\""
                + areaTypes[i] + "\",\"areapoint\":\"" + points[i] + "\"}");
        }
    }

    static List<DynamicObject> areas() {
        return Store.query("soehrr_rpttplarea");
    }

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
    }

    private void newTemplate() {
        // The number must be set and the formula request answered before the sample page exists;
        // the name comes after.
        Shell.run("open soehrr_rpttpl", "set number \"RT01\"", answer("getFormula", "Sheet1", "{}"),
            "set name \"人数表\"");
    }

    @Test
    public void newTemplateOpensTheSamplePageOnceTheNumberIsValid() {
        // RT+1 is rejected with a tip and no formula request is sent.
        Shell.run("open soehrr_rpttpl", "set number \"RT+1\"");
        assertTrue(Out.has("[tip] 编码字段用于生成工作表名称和跨表计算"));
        assertFalse(Out.has("getFormula"));
        Shell.run("set number \"RT01\"");
        assertTrue(Out.has("spreadap.getFormula [{\"method\":\"getFormula\"}]"));
        Shell.run(answer("getFormula", "Sheet1", "{}"));
        assertTrue(Out.has("[form] open soehrr_rptsample soehrr_rptsample-2 {\"number\":\"RT01\"} InContainer@sampleflex"));
        // The sample's cached sheet is named after the template number.
        assertEquals("RT01", SheetManager.getSheetFromJsonStr(Host.top().getPageCache().get("spread_table_data_cache"))
            .getInvoker().getSheetName());
        // Report type 2 fixes collecttype at 2 and disables it.
        Shell.run("set rpttype \"2\"");
        assertTrue(Out.has("[enable] soehrr_rpttpl collecttype = false"));
        Shell.run("show collecttype");
        assertTrue(Out.has("[show] collecttype = 2"));
    }

    @Test
    public void savedSampleReachesTheVersionRowAndNextStepAsksWithoutFormulas() {
        newTemplate();
        // onlysavesample stores the sample only in samplejson_tag; json_tag stays empty until the
        // next step.
        Shell.run("in soehrr_rptsample op onlysavesample");
        assertTrue(Out.has("spreadap.getSpreadJson [{\"method\":\"onlysavesample\"}]"));
        Shell.run("in soehrr_rptsample " + answer("onlysavesample", "RT01", "{\"value\":\"人数\"}"));
        DynamicObject row = Store.query("soehrr_rpttpl").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(GzipTools.uncompressJson(row.getString("samplejson_tag")).contains("人数"));
        assertNull(row.get("json_tag"));
        // A sample without formulas asks before going on; yes opens the second page, copies the
        // sample into json_tag and locks the sample.
        Shell.run("op nextstep", "in soehrr_rptsample " + answer("getSampleFormulas", "RT01", "{\"value\":\"人数\"}"));
        assertTrue(Out.has("[confirm] 表样中没有设置公式，是否继续下一步？ (has_no_formulas)"));
        Shell.run("answer yes");
        assertTrue(Out.has("tabap.activateTab [\"secondpage\"]"));
        row = Store.query("soehrr_rpttpl").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(GzipTools.uncompressJson(row.getString("json_tag")).contains("人数"));
        assertTrue(Store.query("soehrr_rpttpl").get(0).getBoolean("islocksample"));
    }

    @Test
    public void sampleWithFormulasStepsOnWithoutAsking() {
        newTemplate();
        // A sample with a formula moves on without asking and shows rpt_modify.
        Shell.run("op nextstep", "in soehrr_rptsample " + answer("getSampleFormulas", "RT01", "{\"formula\":\"SUM(A1:A2)\"}"));
        assertFalse(Out.has("[confirm]"));
        assertTrue(Out.has("tabap.activateTab [\"secondpage\"]"));
        assertTrue(Out.has("[visible] soehrr_rpttpl rpt_modify = true"));
    }

    @Test
    public void saveSubmitAuditAndModify() {
        newTemplate();
        Shell.run("op save");
        assertEquals("RT01", Store.query("soehrr_rpttpl").get(0).getString("number"));
        // Saving keeps the number and makes the RT01 sheet active.
        assertTrue(Out.has("spreadap.batchInvoke [[{\"method\":\"setActiveSheet\",\"args\":[\"RT01\"]}]]"));
        Shell.run("op submit");
        // Submit disables the key fields and locks the sheet; unsubmit enables them again.
        assertTrue(Out.has("[enable] soehrr_rpttpl number,name,reportclassify,rpttype = false"));
        assertTrue(Out.has("spreadap.lockSheet [[\"RT01\"]]"));
        Shell.run("op unsubmit");
        assertTrue(Out.has("[enable] soehrr_rpttpl number,name,reportclassify,rpttype = true"));
        // Audit sets status C and adds a second version row; modify then unlocks the sheet.
        Shell.run("op submit", "op audit");
        DynamicObject tpl = Store.query("soehrr_rpttpl").get(0);
        assertEquals("C", tpl.getString("status"));
        assertEquals(2, tpl.getDynamicObjectCollection("entryentity").size());
        Out.clear();
        Shell.run("op modify");
        assertTrue(Out.has("spreadap.unLockSheet [[\"RT01\"]]"));
    }

    @Test
    public void collectTypeChangeAsksWhenSummaryOrLockAreasExist() {
        // Areas of types 1, 3 and 4 sit on B2:D4, B5:D5 and A1:D1.
        lockedTemplate("1", "3", "4");
        Shell.run("open soehrr_rpttpl 100001", "set collecttype \"2\"");
        assertTrue(Out.has("[confirm] 修改汇总方式将清空罗列汇总区，请确认 (collecttype)"));
        Out.clear();
        Shell.run("answer no", "show collecttype");
        assertTrue(Out.has("[show] collecttype = 1"));
        assertFalse(Out.has("[confirm]"));
        assertEquals(3, areas().size());
        // Answering no restores collect type 1 and keeps all three areas. Yes deletes the type 3
        // and 4 areas, turns the fill area into type 2 and resets the toolbar groups.
        Shell.run("set collecttype \"2\"", "answer yes");
        assertEquals(1, areas().size());
        assertEquals("2", areas().get(0).getString("areatype"));
        assertTrue(Out.has("rptTplToolbarGroups [[\"dynamic\",\"total_summary\",\"lock\",\"validator\"]]"));
    }

    @Test
    public void collectTypeChangeWithOnlyFillAreasSwitchesAtOnce() {
        lockedTemplate("1");
        // With only a fill area the change applies at once, with no confirm.
        Shell.run("open soehrr_rpttpl 100001", "set collecttype \"2\"");
        assertFalse(Out.has("[confirm]"));
        assertEquals("2", areas().get(0).getString("areatype"));
    }

    @Test
    public void modifySampleOnTheSecondPageAsksAndClears() {
        lockedTemplate("1", "4");
        // With areas present, modifying the sample asks first. Yes requests formulas for clearing,
        // unlocks the sample sheet and hides rpt_modify.
        Shell.run("open soehrr_rpttpl 100001", "op nextstep", "op rpt_modify");
        assertTrue(Out.has("[confirm] 修改表样，将清除报表区域及规则，是否确定修改？ (rpt_modify)"));
        Shell.run("answer yes");
        assertTrue(Out.has("spreadap.getFormula [{\"method\":\"getFormula4Clear\"}]"));
        assertTrue(Out.has("soehrr_rptsample-2 spreadap.unLockSheet [[\"Sheet1\"]]"));
        assertTrue(Out.has("[visible] soehrr_rpttpl rpt_modify = false"));
        // The reply deletes every area and drops B2's formula while keeping its value 3, and the
        // sample is no longer locked.
        Shell.run(answer("getFormula4Clear", "RT01", "{\"value\":3,\"formula\":\"SUM(A1:A2)\"}"));
        assertTrue(areas().isEmpty());
        SheetManager sheet = SheetManager.getSheetFromJsonStr(Host.top().getPageCache().get("spread_table_data_cache"));
        assertNull(sheet.getCell(1, 1).getFormula());
        assertEquals(3, ((Number) sheet.getCell(1, 1).getValue()).intValue());
        assertEquals(Boolean.FALSE, Host.top().getModel().getValue("islocksample"));
    }

    @Test
    public void modifySampleWithoutSettingsDoesNotAsk() {
        lockedTemplate();
        // With no areas or rules, modifying proceeds without a confirm.
        Shell.run("open soehrr_rpttpl 100001", "op nextstep", "op rpt_modify");
        assertFalse(Out.has("[confirm]"));
        assertTrue(Out.has("[visible] soehrr_rpttpl rpt_modify = false"));
    }
}
