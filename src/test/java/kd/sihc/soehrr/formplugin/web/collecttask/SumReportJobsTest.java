/*
 * Drives the collect-task pages end to end through Shell commands and checks the lines the pages
 * write to Out. Before each test, both fill tasks of one collect task are filled and reported from
 * the fill-task list, and the collect task's details page is left open. The tests then work the
 * trace list, the summary builder and the saved-summary list. The summary tests first select both
 * tasks and run sumreport. Later steps read the workbook or the stored soehrr_sumreports row that
 * this run produced.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;

public class SumReportJobsTest {
    /**
     * The fill-task ids come from FillTaskJobsTest so that its publish and answer helpers build
     * these same tasks; E is the 华东 task, as the first list row shows.
     */
    private static final String E = FillTaskJobsTest.E, S = FillTaskJobsTest.S;

    /** both tasks reported (华东 B2 10, B3 5, C2 1; 华南 B2 3, B3 4), the details page of the collect task open */
    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        FillTaskJobsTest.publish();
        // Each unit opens its task, starts reporting and answers the sheet request with its
        // figures. This is how B2 later holds 10 for 华东 and 3 for 华南.
        Shell.run("open soehrr_filltask_list", "select " + E, "op fill", "op beforereport",
            FillTaskJobsTest.answer("saveAndSubmitSpreadData", 10, 5, 15, 1), "close", "select " + S, "op fill",
            "op beforereport", FillTaskJobsTest.answer("saveAndSubmitSpreadData", 3, 4, 7, 0), "close", "close",
            "open soehrr_clcttaskdet {\"id\":100019}");
    }

    /**
     * Aims a command at the open soehrr_tasktrace_list form rather than at whatever form is on
     * top, so list actions work while the details page stays open.
     */
    private static void trace(String line) {
        Shell.exec("in soehrr_tasktrace_list " + line);
    }

    @Test
    public void traceListShowsButtonsChecksPermissionAndTraces() {
        // A reported task (status B) offers traceview and repulsebox as its row buttons.
        assertTrue(Out.has("[list] soehrr_tasktrace_list " + E + " {\"number\":\"CT01-E\",\"exeunit.name\":\"华东\","
            + "\"taskstatus\":\"B\""));
        assertTrue(Out.has("\"operationcolumn\":[\"traceview\",\"repulsebox\"]}"));
        trace("op refresh");
        assertTrue(Out.has("[op] refresh ok"));
        // Granting org 100003 alone is not enough to trace E, so traceview is refused; after org
        // 100002 is granted, the same row opens in a new tab.
        Shell.run("data perm_grant {\"id\":1,\"dim\":\"disunit\",\"orgs\":[100003]}");
        trace("select " + E);
        trace("op traceview");
        assertTrue(Out.has("[error] 无“数据采集任务”的“过程追溯”权限，请联系管理员。"));
        Shell.run("data perm_grant {\"id\":1,\"dim\":\"disunit\",\"orgs\":[100002]}");
        trace("op traceview");
        assertTrue(Out.has("pk=" + E + " callback=filltaskview MainNewTabPage EDIT"));
        // Out is cleared first so the refresh line can only come from closing the traced task,
        // which refreshes the list.
        Out.clear();
        Shell.run("close");
        assertTrue(Out.has("[op] refresh ok"));
    }

    @Test
    public void traceListSendsBackAndUrges() {
        trace("select " + S);
        trace("op repulsebox");
        assertTrue(Out.has("[form] open soehrr_msgsendview soehrr_msgsendview" + S + "session-1 {\"id\":" + S
            + ",\"parameteroptype\":\"repulse\""));
        // Sending S back with a reason moves it to status C, whose row then offers urgent instead
        // of repulsebox. A second send-back is refused because only reported tasks may be sent
        // back.
        Shell.run("set rejectreason \"人数有误\"", "set isreject false", "click besure");
        assertTrue(Out.has("\"taskstatus\":\"C\",") && Out.has("\"operationcolumn\":[\"traceview\",\"urgent\"]}"));
        trace("op repulsebox");
        assertTrue(Out.has("[tip] 仅已上报的填报任务允许打回。"));
        trace("select " + E + " " + S);
        // With E still reported and S sent back, urging opens the message dialog for S alone.
        trace("op urgent");
        assertTrue(Out.has("[form] open soehrr_msgsendview_inh ") && Out.has(" {\"id\":[" + S + "],\"parameteroptype\":\"urgent\""));
        // The dialog is closed first; summarising is then refused because S is no longer reported.
        Host.top().close();
        trace("op sumreport");
        assertTrue(Out.has("[tip] 仅已上报的填报任务允许汇总。"));
    }

    @Test
    public void summariseSwitchDrillSave() {
        trace("select " + E + " " + S);
        trace("op sumreport");
        // The summary workbook is read back from the compressed trepcontent_tag of the form that
        // sumreport opened.
        JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress((String) Host.top().getModel().getValue("trepcontent_tag"));
        JSONObject t1 = book.getJSONObject("sheets").getJSONObject("T1").getJSONObject("data").getJSONObject("dataTable");
        // Row 1, column 1 is B2: 华东's 10 plus 华南's 3 gives 13. Row 3, column 1 is B4 with 22. B1's
        // label 男 is kept rather than summed.
        assertEquals(13, t1.getJSONObject("1").getJSONObject("1").getIntValue("value"));
        assertEquals(22, t1.getJSONObject("3").getJSONObject("1").getIntValue("value"));
        assertEquals("男", t1.getJSONObject("0").getJSONObject("1").getString("value"));
        assertTrue(Out.has("setCellLink [{\"si\":\"T1\",\"range\":\"B2\"}]") && Out.has("setCellLink [{\"si\":\"T1\",\"range\":\"B4\"}]"));
        // The summary covers orgs 100003 and 100004, and nextStep moves the spread to sheet T2.
        Shell.run("show sumorgs", "click filltasknextstep", "spread invokePluginMethod {\"method\":\"nextStep\",\"data\":\"{}\"}");
        assertTrue(Out.has("[show] sumorgs = [100003,100004]") && Out.has("spreadap.setActiveSheet [\"T2\"]"));
        // Back on T1, a link callback at row 1, column 1 drills into B2. The drill-down caption
        // carries the sum 13, and its rows give each unit's own value, 10 and 3.
        Shell.run("set sheetcombo \"T1\"", "spread invokePluginMethod {\"method\":\"linkCallBack\",\"r\":1,\"c\":1}",
            "spread invokePluginMethod {\"method\":\"getAfterSumJson\",\"data\":"
                + "\"{\\\"sheets\\\":{\\\"T1\\\":{\\\"data\\\":{\\\"dataTable\\\":{\\\"1\\\":{\\\"1\\\":{\\\"value\\\":13}}}}}}}\"}",
            "show entryentity", "close");
        assertTrue(Out.has("[caption] soehrr_penetrateview 数据穿透（13）"));
        assertTrue(Out.has("[show] entryentity = [{\"seq\":1,\"fillorg\":100003,\"fillvalue\":\"10\"},"
            + "{\"seq\":2,\"fillorg\":100004,\"fillvalue\":\"3\"}]"));
        // Saving with a number and name stores one soehrr_sumreports row, which then shows in the
        // summary list under its pk.
        Shell.run("set number \"SR01\"", "set name \"人员季报汇总\"", "op save");
        Object pk = Store.query("soehrr_sumreports").get(0).getPkValue();
        assertTrue(Out.has("[list] soehrr_sumreports_list " + pk + " {\"number\":\"SR01\",\"name\":\"人员季报汇总\"}"));
    }

    @Test
    public void summaryListOpensSavedReportWithExport() {
        trace("select " + E + " " + S);
        trace("op sumreport");
        // A permitem grant with an empty item list leaves no summary right, so following the link
        // is refused. The later grant that names an item lets the report open.
        Shell.run("set name \"人员季报汇总\"", "op save",
            "data perm_grant {\"id\":1,\"dim\":\"permitem\",\"entity\":\"soehrr_collecttask\",\"items\":[]}");
        String link = "in soehrr_sumreports_list link number " + Store.query("soehrr_sumreports").get(0).getPkValue();
        Shell.run(link);
        assertTrue(Out.has("[error] 无“数据采集任务”的“汇总”权限，请联系管理员。"));
        Shell.run("data perm_grant {\"id\":1,\"dim\":\"permitem\",\"entity\":\"soehrr_collecttask\",\"items\":[\"439PIO75B3UZ\"]}",
            link, "op export");
        // The saved report opens read-only in a new tab titled with its name, with export visible;
        // the exported Excel file name starts with that name.
        assertTrue(Out.has("MainNewTabPage VIEW") && Out.has("[caption] soehrr_sumreports 已汇总报表-人员季报汇总"));
        assertTrue(Out.has("[visible] soehrr_sumreports export = true"));
        assertTrue(Out.has("spreadap.exportExcelFile [{\"fileName\":\"人员季报汇总_"));
    }

    @Test
    public void exportButtonOfASavedReportExports() {
        trace("select " + E + " " + S);
        trace("op sumreport");
        Shell.run("set name \"人员季报汇总\"", "op save");
        // Same export as op export, this time reached through the export button of the opened
        // report.
        Shell.run("in soehrr_sumreports_list link number " + Store.query("soehrr_sumreports").get(0).getPkValue(), "click export");
        assertTrue(Out.has("spreadap.exportExcelFile [{\"fileName\":\"人员季报汇总_"));
    }
}
