/*
 * Replays the published collect task from the example script and walks two of its fill tasks
 * through the list, the fill page, attachments and import, and send back. Browser round trips are
 * simulated: a page asks the spread control for its JSON, and the test answers with an
 * invokePluginMethod callback carrying a workbook built by FillTaskRulesTest.book. Results are
 * read both from the emitted output lines and from the stored task record, whose taskstatus
 * becomes B on report and C on send back.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;

public class FillTaskJobsTest {
    /** fill tasks of 华东 and 华南, published from collect task 100019 */
    static final String E = "100022";
    static final String S = "100025";

    /** the start of examples/filltaskjobs.txt: templates T1 (statistics: fill B2:C3, total B4 = B2 + B3) and T2 (detail:
     * fill A2:C2) with their check rules, users 张三 (1) and 李四 (2), a published collect task */
    static void publish() {
        // Output is silenced and the host reset before replaying, so the script's records get the
        // same ids every time, which E and S rely on.
        Out.echo = false;
        Host.reset();
        try {
            for (String line : Files.readAllLines(Paths.get("examples/filltaskjobs.txt"))) {
                // Only the setup part of the script runs: the first line starting with dump and
                // all lines after it are skipped.
                if (line.startsWith("dump")) {
                    break;
                }
                Shell.exec(line);
            }
        } catch (IOException e) {
            // Rethrown unchecked so publish needs no throws clause; a missing script fails the
            // calling test with this exception.
            throw new UncheckedIOException(e);
        }
        // Cleared so each test's Out.has checks see only its own output and not the script's.
        Out.clear();
    }

    /** the browser's answer to a callback: a workbook with T1's B2, B3, B4 and C2 */
    static String answer(String method, int b2, int b3, int b4, int c2) {
        // The workbook becomes a string value inside the callback's JSON, so its quotes are
        // escaped; with b2 = 1, b3 = 2, b4 = 3 it meets T1's total rule.
        String book = FillTaskRulesTest.book(b2, b3, b4, c2).replace("\"", "\\\"");
        return "spread invokePluginMethod {\"method\":\"" + method + "\",\"data\":\"" + book + "\"}";
    }

    static DynamicObject task(String pk) {
        // Reads the stored record, so assertions see what the operations saved and not the open
        // page's model.
        return Store.load("soehrr_filltask", Long.valueOf(pk));
    }

    @Before
    public void setUp() {
        publish();
    }

    @Test
    public void listShowsButtonsOpensTasksAndSubmitsAfterChecks() {
        // The extra task with taskstatus E must not be listed, while the published task shows bill
        // status A with the fill and issue task buttons.
        Shell.run("data soehrr_filltask {\"name\":\"未生效\",\"taskstatus\":\"E\"}", "open soehrr_filltask_list", "op refresh");
        assertTrue(Out.has("\"billstatus\":\"A\",\"operationcolumn\":[\"fill\",\"issuetask\"]}"));
        assertFalse(Out.lines().stream().anyMatch(l -> l.startsWith("[list]") && l.contains("未生效")));
        Shell.run("link name " + E);
        assertTrue(Out.has("pk=" + E + " MainNewTabPage EDIT"));
        // The bos_datamutex row makes user 2 hold the modify lock on S, so filling S asks for
        // confirmation naming that user instead of opening the page.
        Shell.run("close", "data bos_datamutex {\"entitykey\":\"soehrr_filltask\",\"dataobjid\":" + S
            + ",\"opkey\":\"modify\",\"user\":2}", "select " + S, "op fill");
        assertTrue(Out.has("[confirm] 李四 正在PC端编辑该记录，请稍后再试或联系系统管理员。 (fillmutexbox)"));
        // Submitting from the list needs exactly one selected row; two rows give a tip.
        Shell.run("answer yes", "close", "select " + E + " " + S, "op submit");
        assertTrue(Out.has("[tip] 请选择一条数据进行上报。"));
        // B4 saved as 4 breaks the level 1 rule B4 = B2 + B3 (1 + 2 = 3), so submit opens the
        // validation results instead of reporting.
        Shell.run("link name " + E, "op save", answer("saveFillTaskSpreadData", 1, 2, 4, 0), "close", "select " + E, "op submit");
        assertTrue(Out.has("[form] open soehrr_validatorresults"));
        // Now only C2 = -1 breaks a rule, the level 2 rule C2 >= 0, so submit asks for
        // confirmation, and answering yes reports the task.
        Shell.run("close", "link name " + E, "op save", answer("saveFillTaskSpreadData", 1, 2, 3, -1), "close", "op submit");
        assertTrue(Out.has("[confirm] 表中存在校验未通过的数据，请确认是否上报？ (submit_confirm_callback)"));
        Shell.run("answer yes");
        assertEquals("B", task(E).getString("taskstatus"));
    }

    @Test
    public void fillPageLoadsSavesChecksExportsAndReports() {
        Shell.run("open soehrr_filltaskapproval " + E);
        // Opening the fill page pushes the workbook and the period label and unlocks only T1's
        // fill area B2:C3, given zero based as row 1, column 1, two rows by two columns.
        assertTrue(Out.has("spreadap.setSpreadJson [\"base64"));
        assertTrue(Out.has("labelap.setText [\"第一季度\"]"));
        assertTrue(Out.has("spreadap.unLockCell [{\"si\":0,\"selections\":[{\"row\":1,\"col\":1,\"rowCount\":2,\"colCount\":2}]}]"));
        // Row 3, column 1 is B4, the total cell, so the update is refused with a tip.
        Shell.run("spread updateCellValue {\"values\":[{\"r\":1,\"c\":1,\"v\":10},{\"r\":3,\"c\":1,\"v\":99}]}");
        assertTrue(Out.has("[tip] 罗列汇总区、计算区和锁定区不允许填报。"));
        Shell.run("op save", answer("saveFillTaskSpreadData", 10, 5, 14, 0));
        assertTrue(Out.has("[success] 保存成功。"));
        assertTrue(task(E).getString("trepcontent_tag").contains("\"value\":14"));
        // 14 differs from 10 + 5 = 15, so the check lists the B4 rule at level 1 with both values.
        Shell.run("op datacheck", answer("fillCheckRuleButton", 10, 5, 14, 0), "show entryentity", "close");
        assertTrue(Out.has("\"cell\":\"B4\",\"checklevel\":\"1\",\"form\":\"T1\",\"comparator\":\"男合计：B4 = T1!B2 + T1!B3 不成立（14，15）。\""));
        Shell.run("item tbmain export");
        assertTrue(Out.has("spreadap.exportExcelFile [{\"fileName\":\"人员季报_"));
        // With B4 = 15 and C2 = 0 both rules hold, so the task is reported directly.
        Shell.run("op beforereport", answer("saveAndSubmitSpreadData", 10, 5, 15, 0));
        assertEquals("B", task(E).getString("taskstatus"));
    }

    @Test
    public void uploadAndImportAndAttachmentPage() {
        // The issue record and the summary report SR01, whose T1 holds 7 at row 1, column 1, are
        // created before the page opens; the attachment belongs to collect task 100019.
        Shell.run("open soehrr_colltaskfillissue {\"filltask\":" + E + ",\"orgid\":100001}", "set number \"CT01-E1\"",
            "set endtime \"2030-06-30\"", "op save", "close",
            "data soehrr_sumreports {\"number\":\"SR01\",\"collecttask\":100028,\"importreportdata\":\"T1\","
                + "\"trepcontent_tag\":\"{\\\"sheets\\\":{\\\"T1\\\":{\\\"data\\\":{\\\"dataTable\\\":{\\\"1\\\":{\\\"1\\\":{\\\"value\\\":7}}}}}}}\"}",
            "data bos_attachment {\"formid\":\"soehrr_collecttask\",\"pkid\":\"100019\",\"attachkey\":\"attachmentpanelap\",\"name\":\"口径.docx\"}",
            "open soehrr_filltaskapproval " + E, "set sheetcombo \"T2\"",
            "upload attachmentpanelap [{\"name\":\"a.pdf\",\"url\":\"/a\"}]");
        // The uploaded file gets a description taken from the sheet chosen in the combo, T2.
        assertTrue(Out.has("[upload] attachmentpanelap [{\"name\":\"a.pdf\",\"url\":\"/a\",\"description\":\"人员明细\"}]"));
        Shell.run("child soehrr_filltaskattach");
        assertTrue(Out.has("attachment.bindData [[{\"name\":\"口径.docx\",\"visible\":\"1001\"}]]"));
        // Import asks for a source record and a confirmation, then waits for the browser's
        // callback before copying.
        Shell.run("close", "op importandcoverdata", "pks 100031", "answer yes", "spread invokePluginMethod {\"method\":\"fillTaskImportData\"}");
        assertTrue(Out.has("[success] 引用数据成功。"));
        SheetManager sheet = SheetManager.getSheetFromJsonStr(Host.top().getPageCache().get("spread_table_data_cache"));
        sheet.selectSheet("T1");
        // B2 of T1 now holds the 7 from SR01, so 100031 is that summary report and its value
        // overwrote the cached cell.
        assertEquals(7, sheet.getCell(1, 1).getValue());
    }

    @Test
    public void sendBackFromTheDetailsPageAndItsRecords() {
        String details = "open soehrr_filltask " + E + " {\"from\":\"trace\",\"fillTaskTraceList\":true}";
        Shell.run(details, "open soehrr_filltaskapproval " + E, "op rejectrecord");
        assertTrue(Out.has("[tip] 暂无打回记录。"));
        // the details page opened before the report still holds the unreported task: its send back is refused
        Shell.run("op beforereport", answer("saveAndSubmitSpreadData", 1, 2, 3, 0), "close", "op repulsebox",
            "spread invokePluginMethod {\"method\":\"afterGetJsonToRepulse\"}", "set rejectreason \"合计有误\"",
            "set isreject false", "op send");
        // The refusal leaves the task as reported, status B, with no success message.
        assertTrue(Out.has("[error] 仅已上报的填报任务允许打回。"));
        assertFalse(Out.has("[success] 打回成功。"));
        assertEquals("B", task(E).getString("taskstatus"));
        // A details page opened after the report sees the task as reported, so its send back goes
        // ahead once a reason is given.
        Shell.run("close", "close", details, "op repulsebox",
            "spread invokePluginMethod {\"method\":\"afterGetJsonToRepulse\"}", "op send");
        assertTrue(Out.has("[tip] 请按要求填写“打回原因”。"));
        Shell.run("set rejectreason \"合计有误\"", "set isreject false", "op send");
        assertTrue(Out.has("[success] 打回成功。"));
        // A successful send back closes the message view, sets status C and adds a send back
        // record with the reason.
        assertTrue(Out.has("[form] close soehrr_msgsendview"));
        assertEquals("C", task(E).getString("taskstatus"));
        Shell.run("op rejectrecord", "show entryentity");
        assertTrue(Out.has("[show] entryentity = [{\"seq\":1,\"repulser\":\"张三\""));
        assertTrue(Out.has("\"rejectreason\":\"合计有误\"}]"));
    }

    @Test
    public void reopenedDetailSheetKeepsTheAreasBelowItsAddedRows() {
        // On T2, inserting three rows below selected row 1 grows the one-row fill area to four
        // rows before saving.
        Shell.run("open soehrr_filltaskapproval " + E, "set sheetcombo \"T2\"", "spread selectedSpread {\"selRows\":[1],\"selCols\":[0]}",
            "spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":3}}", "op save",
            answer("saveFillTaskSpreadData", 1, 2, 3, 0), "close");
        Out.clear();
        Shell.run("open soehrr_filltaskapproval " + E);
        // Reopened from the saved tag, the fill area keeps rows 1 to 4 and the calculation row,
        // first at row 2, is locked at row 5 below the three inserted rows.
        assertTrue(Out.has("unLockCell [{\"si\":1,\"selections\":[{\"row\":1,\"col\":0,\"rowCount\":4,\"colCount\":3}]}]"));
        assertTrue(Out.has("lockCell [{\"si\":1,\"selections\":[{\"row\":5,\"col\":0,\"rowCount\":1,\"colCount\":3}]}]"));
    }

    @Test
    public void sendBackWithMessagesGoesToWhoReportedOnTheFillPage() {
        // An employee, user 1 linked to that employee's person, and an enabled template for the
        // send back scene on channel 2 let the send back message reach the reporter.
        Shell.run("data hrpi_employeef7query {\"name\":\"张三\",\"person\":{\"id\":9001,\"name\":\"张三\"},\"businessstatus\":\"1\"}",
            "data bos_user {\"id\":1,\"name\":\"张三\",\"person\":9001}", "data soebs_msgtemplate {\"createorg\":100001,"
                + "\"enable\":\"1\",\"usescene\":{\"id\":3,\"statusnumber\":4030},\"sendchannel\":\"2,\",\"systemplate\":\"已打回。\"}",
            "open soehrr_filltaskapproval " + E, "op beforereport", answer("saveAndSubmitSpreadData", 1, 2, 3, 0), "close",
            "open soehrr_filltask " + E + " {\"from\":\"trace\",\"fillTaskTraceList\":true}", "op repulsebox",
            "spread invokePluginMethod {\"method\":\"afterGetJsonToRepulse\"}", "set rejectreason \"合计有误\"", "op send");
        // The notice is addressed by the name of the employee linked to user 1, so the reporter is
        // taken from who reported on the fill page.
        assertTrue(Out.has("| 张三的填报任务打回通知 | 已打回。"));
        assertEquals("C", task(E).getString("taskstatus"));
    }
}
