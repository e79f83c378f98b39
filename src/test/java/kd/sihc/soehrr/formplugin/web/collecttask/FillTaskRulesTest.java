/*
 * Checks fill task rules both directly and through the pages: check rules evaluated on workbook
 * cells, which bill status allows save, report, check and send back, row insert and delete inside
 * a detail sheet's fill area, and stepping between sheets. Every test starts from the published
 * example task of FillTaskJobsTest, and page state is read back from the spread cache of the top
 * page.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class FillTaskRulesTest {
    private static final String E = FillTaskJobsTest.E;

    @Before
    public void setUp() {
        FillTaskJobsTest.publish();
    }

    /**
     * Puts the given workbook on task E as loaded from the store and runs the task check on it;
     * nothing here saves the task.
     */
    private static ReportVerResult check(String json) {
        DynamicObject task = FillTaskJobsTest.task(E);
        task.set("trepcontent_tag", json);
        return ReportVerApplicationService.checkTask(task);
    }

    /** a workbook with T1's B2, B3, B4 and C2 and an empty T2 */
    static String book(int b2, int b3, int b4, int c2) {
        // Row and column keys are zero based, so row 1 holds B2 and C2, row 2 holds B3 and row 3
        // holds B4; this is why the arguments are passed as b2, c2, b3, b4. For example book(1, 2,
        // 3, 0) puts 1 in B2, 0 in C2, 2 in B3 and 3 in B4.
        return String.format("{\"sheets\":{\"T1\":{\"index\":0,\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":%d},"
            + "\"2\":{\"value\":%d}},\"2\":{\"1\":{\"value\":%d}},\"3\":{\"1\":{\"value\":%d}}}}},\"T2\":{\"index\":1}}}",
            b2, c2, b3, b4);
    }

    private static SheetManager sheet() {
        // Parses the workbook the top page keeps in its cache, so tests see the state left by the
        // last callback.
        return SheetManager.getSheetFromJsonStr(Host.top().getPageCache().get("spread_table_data_cache"));
    }

    @Test
    public void rulesAreEvaluatedOnTheCells() {
        // 1 + 2 = 3 meets the total rule and C2 = 0 meets C2 >= 0.
        assertEquals(ReportVerResult.VALID, check(book(1, 2, 3, 0)).isValid());
        ReportVerResult weak = check(book(1, 2, 3, -1));
        // Only the level 2 rule fails, which asks for confirmation instead of refusing; its cell
        // 1:2 is C2.
        assertEquals(ReportVerResult.CONFIRM, weak.isValid());
        assertEquals("{sheet=T1, cell=1:2, level=2, error=人数非负：C2 >= 0 不成立（-1，0）。}", weak.getErrors().get(0).toString());
        // Adding a level 1 failure, 4 against 1 + 2, makes the result invalid.
        assertEquals(ReportVerResult.INVALID, check(book(1, 2, 4, -1)).isValid());
        // The task as published passes every rule.
        assertEquals(ReportVerResult.VALID, ReportVerApplicationService.checkTask(FillTaskJobsTest.task(E)).isValid());
        Shell.run("data soehrr_rpttplverrule {\"repentryid\":100009,\"point\":\"C2\",\"comparator\":\"<\","
            + "\"tarvalue\":\"(B2 + B3) * 2 / 4 - -1\",\"checklevel\":\"1\"}");
        // (4 + 2) * 2 / 4 - -1 = 4, so C2 = 0 passes the new level 1 rule, while C2 = 4 fails it
        // with both sides shown as 4; the double minus subtracts a negative number.
        assertEquals(ReportVerResult.VALID, check(book(4, 2, 6, 0)).isValid());
        assertTrue(check(book(4, 2, 6, 4)).getErrors().get(0).get("error").contains("C2 < (B2 + B3) * 2 / 4 - -1 不成立（4，4）"));
        Shell.run("data soehrr_rpttplverrule {\"repentryid\":100009,\"point\":\"B2\",\"comparator\":\"!=\",\"tarvalue\":\"B3 +\","
            + "\"checklevel\":\"2\"}");
        // The target B3 + has no value, so the failing rule shows - in its place; it is the first
        // error because the other rules hold for these cells.
        assertTrue(check(book(4, 2, 6, 0)).getErrors().get(0).get("error").endsWith("（4，-）。"));
    }

    @Test
    public void statusRulesForSaveReportAndSendBack() {
        // On the details page the unreported task can be neither saved nor sent back, and no
        // getSpreadJson call appears, so the status is checked before the browser is asked for the
        // workbook.
        Shell.run("open soehrr_filltask " + E + " {\"from\":\"trace\"}", "op save");
        assertTrue(Out.has("[tip] 仅已上报的填报任务允许保存。"));
        assertFalse(Out.has("getSpreadJson"));
        Shell.run("op repulsebox");
        assertTrue(Out.has("[tip] 仅已上报的填报任务允许打回。"));
        Shell.run("close", "open soehrr_filltaskapproval " + E, "op beforereport", FillTaskJobsTest.answer("saveAndSubmitSpreadData", 1, 2, 3, 0));
        DynamicObject task = FillTaskJobsTest.task(E);
        assertEquals("B", task.getString("billstatus"));
        // Reporting sets bill status B and stamps the report time.
        assertTrue(task.getDate("reporttime") != null);
        Out.clear();
        Shell.run("op beforereport", "op datacheck", "op rejectrecord");
        // Once reported, report, data check and send back records are each refused on the fill
        // page with the same tip, three in all, again without asking the browser.
        assertEquals(3, Out.lines().stream().filter(l -> l.startsWith("[tip] 仅暂存或待重新提交或待重新上报的")).count());
        assertFalse(Out.has("getSpreadJson"));
        DynamicObject other = FillTaskJobsTest.task(FillTaskJobsTest.S);
        OperateOption option = OperateOption.create();
        option.setVariableValue("variable_rejectreason", "重填");
        // The repulse operation refuses S, which was never reported, and accepts E; the reason is
        // passed through the variable_rejectreason option.
        assertFalse(OperationServiceHelper.executeOperate("repulse", "soehrr_filltask", new DynamicObject[] {other}, option).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("repulse", "soehrr_filltask", new DynamicObject[] {task}, option).isSuccess());
        task = FillTaskJobsTest.task(E);
        assertEquals("C", task.getString("taskstatus"));
        // Send back sets task status C and bill status F and stores a send back record with the
        // reason.
        assertEquals("F", task.getString("billstatus"));
        assertEquals("重填", Store.query("soehrr_repulserecord").get(0).getString("rejectreason"));
    }

    @Test
    public void rowsAreInsertedAndDeletedInTheDetailFillArea() {
        Shell.run("open soehrr_filltaskapproval " + E, "set sheetcombo \"T2\"", "spread updateCellValue {\"values\":[{\"r\":1,\"c\":0,\"v\":\"王五\"}]}",
            "spread selectedSpread {\"selRows\":[1],\"selCols\":[0]}", "spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":2}}");
        // Rows are added below the selected row, so selecting row 1 and inserting two gives
        // addRows at row 2.
        assertTrue(Out.has("spreadap.addRows [{\"row\":2,\"count\":2}]"));
        SheetManager sheet = sheet();
        // The fill area grows from A2:C2 to A2:C4 and the calculation row moves down to A5; the
        // value typed in A2 stays.
        assertEquals("A2:C4", RepCacheService.ins().getFillOrTotalArea(sheet.getInvoker()).getAreaPoint());
        assertEquals("A5:C5", RepCacheService.ins().getExistAreaByType(sheet.getInvoker(), AreaSettingEnum.CAL).get(0).getAreaPoint());
        assertEquals("王五", sheet.getCell(1, 0).getValue());
        // The value written in A4 moves up to A3 when row 2 (A3) is deleted, and the fill area
        // shrinks to A2:C3.
        Shell.run("spread updateCellValue {\"values\":[{\"r\":3,\"c\":0,\"v\":\"赵六\"}]}", "spread askExecute {\"method\":\"deleteRow\",\"data\":[2]}");
        sheet = sheet();
        assertEquals("A2:C3", RepCacheService.ins().getFillOrTotalArea(sheet.getInvoker()).getAreaPoint());
        assertEquals("赵六", sheet.getCell(2, 0).getValue());
        Shell.run("spread askExecute {\"method\":\"deleteRow\",\"data\":[1,2]}");
        // Deleting rows 1 and 2 would empty the fill area, which is refused.
        assertTrue(Out.has("[tip] 填报区至少保留一行。"));
        Shell.run("spread askExecute {\"method\":\"deleteRow\",\"data\":[3]}");
        // Row 3 is now the calculation row, outside the fill area.
        assertTrue(Out.has("[tip] 仅填报区允许操作。"));
        Shell.run("op save", "close", "open soehrr_filltaskapproval " + E);
        // The reopened page unlocks the two fill rows left after the deletes.
        assertTrue(Out.has("spreadap.unLockCell [{\"si\":1,\"selections\":[{\"row\":1,\"col\":0,\"rowCount\":2,\"colCount\":3}]}]"));
    }

    @Test
    public void eachInsertUsesTheSelectionOfItsRequest() {
        Shell.run("open soehrr_filltaskapproval " + E, "set sheetcombo \"T2\"", "spread selectedSpread {\"selRows\":[1],\"selCols\":[0]}",
            "spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":2}}", "spread selectedSpread {\"selRows\":[3],\"selCols\":[0]}",
            "spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":1}}");
        // The second insert uses the selection sent just before it, row 3, the last fill row after
        // the first insert, so its row goes at row 4.
        assertTrue(Out.has("spreadap.addRows [{\"row\":4,\"count\":1}]"));
        Shell.run("spread selectedSpread {\"selRows\":[0],\"selCols\":[0]}", "spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":1}}");
        // Row 0 is the header, outside the fill area.
        assertTrue(Out.has("[tip] 仅填报区允许操作。"));
    }

    @Test
    public void sheetsSwitchByStepsAndCombo() {
        Shell.run("open soehrr_filltaskapproval " + E, "click filltasknextstep");
        // The next step button first asks the browser for the workbook; the switch happens only in
        // the nextStep callback.
        assertTrue(Out.has("spreadap.getSpreadJson [{\"method\":\"nextStep\"}]"));
        Shell.run("spread invokePluginMethod {\"method\":\"nextStep\"}");
        assertEquals("T2", Host.top().getModel().getValue("sheetcombo"));
        assertTrue(Out.has("spreadap.setActiveSheet [\"T2\"]"));
        // T2 is the last sheet, so next is disabled.
        assertTrue(Out.has("[enable] soehrr_filltaskapproval filltasknextstep = false"));
        assertEquals("T2", sheet().getInvoker().getSheetName());
        Out.clear();
        Shell.run("spread invokePluginMethod {\"method\":\"nextStep\"}");
        // On the last sheet another nextStep changes nothing.
        assertFalse(Out.has("setActiveSheet"));
        Shell.run("spread invokePluginMethod {\"method\":\"previousStep\"}", "set sheetcombo \"T1\"");
        assertEquals("T1", sheet().getInvoker().getSheetName());
        // Back on T1, the first sheet, previous is disabled.
        assertTrue(Out.has("[enable] soehrr_filltaskapproval filltaskpreviousstep = false"));
    }
}
