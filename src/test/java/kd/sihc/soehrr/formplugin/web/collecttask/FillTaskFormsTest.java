/*
 * Drives the fill task view and approval pages through the scripted shell and checks the client
 * calls and visibility changes they emit. The task helper builds a data line for a fill task whose
 * workbook tag lists three sheets out of index order, with one report row per sheet.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;

public class FillTaskFormsTest {

    /** a task whose saved workbook has three sheets, listed out of their index order */
    public static String task(String billStatus) {
        // The workbook tag is a JSON string nested inside the JSON data line, so its quotes carry
        // a second level of escaping.
        return "data soehrr_filltask {\"billstatus\":\"" + billStatus + "\",\"trepcontent_tag\":\"{\\\"sheets\\\":{"
            + "\\\"RT02\\\":{\\\"index\\\":1},\\\"RT01\\\":{\\\"index\\\":0},\\\"RT03\\\":{\\\"index\\\":2}}}\","
            + "\"entryentity\":[" + rpttpl("RT01") + "," + rpttpl("RT02") + "," + rpttpl("RT03") + "]}";
    }

    /** a report row of the task: its template (statistics type) given inline; not cyclic, so without a period */
    private static String rpttpl(String number) {
        return "{\"rpttpl\":{\"number\":\"" + number + "\",\"rpttype\":\"1\",\"reportclassify\":{\"iscycrpt\":false}}}";
    }

    /**
     * The lockSheet call expected for the three-sheet task: the indexes come out in index order 0,
     * 1, 2, although the tag lists RT02 first.
     */
    private static final String LOCK_ALL = "spreadap.lockSheet [{\"si\":[0,1,2]}]";

    @Before
    public void setUp() {
        Out.echo = false;
        // Each test starts from a reset host, so the pks used below count again from 100001.
        Host.reset();
    }

    @Test
    public void viewLocksEverySheetInOneCall() {
        Shell.run(task("B"), "open soehrr_filltaskview 100001");
        // Exactly one client call is emitted, so all sheets are locked together and not one call
        // per sheet.
        assertEquals(1, Out.lines().stream().filter(l -> l.startsWith("[client]")).count());
        assertTrue(Out.has("[client] soehrr_filltaskview-1 " + LOCK_ALL));
        // The second page, suffix -2, still sends lockSheet, with an empty index list.
        Shell.run("data soehrr_filltask {\"billstatus\":\"B\"}", "open soehrr_filltaskview 100002");
        assertTrue(Out.has("[client] soehrr_filltaskview-2 spreadap.lockSheet [{\"si\":[]}]"));
    }

    @Test
    public void approvalHidesRecordAndChartOnlyForStatusAOrF() {
        Shell.run(task("A"), task("F"), task("C"));
        // each task takes 4 ids: the task and its three report rows
        for (String pk : new String[] {"100001", "100005"}) {
            Out.clear();
            Shell.run("open soehrr_filltaskapproval " + pk);
            assertTrue(Out.has("[visible] soehrr_filltaskapproval apprrecordflex,viewflowchart = false"));
        }
        Out.clear();
        // 100009 is the task with status C, whose panel and chart stay visible.
        Shell.run("open soehrr_filltaskapproval 100009");
        assertTrue(Out.has("apprrecordflex,viewflowchart = true"));
    }

    @Test
    public void approvalWithBusinessKeyHidesRecordAndLocksEverySheet() {
        // With a business key in the open parameters the record panel is hidden even for status C,
        // and every sheet is locked as on the view page.
        Shell.run(task("C"), "open soehrr_filltaskapproval 100001 {\"businessKey\":\"K1\"}");
        assertTrue(Out.has("[visible] soehrr_filltaskapproval apprrecordflex = false"));
        assertTrue(Out.has("[client] soehrr_filltaskapproval-1 " + LOCK_ALL));
    }
}
