/*
 * End-to-end tests of the collection task form, its list, its details page and the fill-issue
 * page, driven by shell commands on a fresh host. setUp stores a business unit; a four-unit org
 * tree whose sort codes put 华东 and 华南 under 集团 and 上海 under 华东; a quarter period type with a Q1
 * period; the cyclic classification RC01; and two enabled templates of it. Tests create, publish,
 * issue, complete and stop tasks, then check stored statuses, fill task counts and the messages
 * the host prints. Literals such as 100006 and 100008 refer to the period type and classification
 * rows stored in setUp.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;

public class CollectTaskTest {
    // ids of the rows put in setUp: business unit, units 集团 > 华东 > 上海 and 华南, period, classification, templates
    private static final long G = 100002L;
    private static final long E = 100003L;
    private static final long S = 100004L;
    private static final long SH = 100005L;

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        Shell.run("data bos_org {\"number\":\"BU01\"}",
                "data haos_adminorghr {\"number\":\"G\",\"sortcode\":\"01\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"E\",\"sortcode\":\"01001\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"S\",\"sortcode\":\"01002\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"SH\",\"sortcode\":\"01001001\",\"iscurrentversion\":\"1\"}",
                "data soebs_periodtype {\"number\":\"Q\"}",
                "data soebs_period {\"number\":\"Q1\",\"periodtype\":100006,\"startdate\":\"2019-01-01\",\"enddate\":\"2019-03-31\"}",
                "data soehrr_reportclassify {\"number\":\"RC01\",\"iscycrpt\":true}",
                "data soehrr_rpttpl {\"number\":\"T1\",\"reportclassify\":100008,\"periodtype\":100006,\"status\":\"C\",\"enable\":\"1\"}",
                "data soehrr_rpttpl {\"number\":\"T2\",\"reportclassify\":100008,\"periodtype\":100006,\"status\":\"C\",\"enable\":\"1\"}");
    }

    /** a task of RC01 (rows T1, T2 for every unit under 集团), saved or published from its form */
    private long task(String number, String op) {
        // Opens a new form on each call, so one test can create several tasks; the end time
        // 2030-12-31 is the limit later checked on an issued task.
        Shell.run("open soehrr_collecttask", "set number \"" + number + "\"", "set name \"任务" + number + "\"",
                "set reportclassify 100008", "set endtime \"2030-12-31\"", "op " + op);
        // Reads the id back from the store, so the operation must have saved the task or get(0)
        // throws.
        return (Long) row("soehrr_collecttask", "number", number).getPkValue();
    }

    private static DynamicObject row(String entity, String field, Object value) {
        // Expects at least one match and returns the first.
        return Store.query(entity, new QFilter(field, "=", value)).get(0);
    }

    private static List<DynamicObject> fillTasks(long taskId) {
        // Fill tasks are linked to their collection task through solution.
        return Store.query("soehrr_filltask", new QFilter("solution", "=", taskId));
    }

    @Test
    public void createTask() {
        // addreport without a classification only shows a tip; the new form already has disunit G
        // and org 100001, the business unit.
        Shell.run("open soehrr_collecttask", "set number \"CT01\"", "op addreport");
        assertTrue(Out.has("[tip] 请选择报表分类。"));
        assertEquals(G, Host.top().getModel().getDataEntity().getLong("disunit"));
        assertEquals(100001L, Host.top().getModel().getDataEntity().getLong("org"));
        // T3 has no period type, so three rows appear and picking a period on row 2 asks for a
        // period type first; batch setting with no row selected asks for rows.
        Shell.run("set reportclassify 100008",
                "data soehrr_rpttpl {\"number\":\"T3\",\"reportclassify\":100008,\"status\":\"C\",\"enable\":\"1\"}",
                "op addreport", "pks 100011", "f7 belongperiod 2", "op batchsetting");
        assertTrue(Out.has("[tip] 请先选择期间类型。"));
        assertEquals(3, Host.top().getModel().getEntryRowCount("taskfillobjs"));
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        // fillorg is chosen twice to check that the second pick replaces the first: row 0 ends
        // with E and SH.
        Shell.run("select taskfillobjs 0 1", "op batchsetting", "f7 fillorg", "pks " + E, "f7 fillorg", "pks " + E + " " + SH,
                "set belongperiod 100007", "click btnsave");
        // Batch setting passes samePeriod true and the shared period type to its dialog.
        assertTrue(Out.has("\"samePeriod\":\"true\",\"periodtype\":100006} callback=batchsetting"));
        DynamicObject first = Host.top().getModel().getEntryEntity("taskfillobjs").get(0);
        assertEquals(E, first.getDynamicObjectCollection("fillunits").get(0).getLong("fbasedataid_id"));
        assertEquals(2, first.getDynamicObjectCollection("fillunits").size());
        // Setting the Q1 period fills datastarttime with its start, January 1.
        assertTrue(String.valueOf(first.get("datastarttime")).contains("Jan 01"));
        // Declining the disunit switch keeps G, and the draft still saves.
        Shell.run("set disunit " + E, "answer no", "op save");
        assertTrue(Out.has("[confirm] 切换下达单位将重新设置填报单位，是否继续？"));
        assertEquals(G, Host.top().getModel().getDataEntity().getLong("disunit"));
        assertEquals("CT01", Store.query("soehrr_collecttask").get(0).getString("number"));
    }

    @Test
    public void publishFromFormAndList() {
        long id = task("CT01", "publish");
        assertEquals("B", Store.load("soehrr_collecttask", id).getString("status"));
        // One fill task per unit under G: E, S and SH.
        assertEquals(3, fillTasks(id).size());
        assertTrue(Out.has("[form] open soehrr_clcttaskdet"));
        assertTrue(Out.has("[success] 发布成功。"));
        long draft = task("CT02", "save");
        // With ismsg on, publishing from the list opens the message page keyed by the task id.
        Shell.run("set ismsg true", "op save", "open soehrr_collecttask_list", "select " + id + " " + draft,
                "item toolbarap tblpublish");
        // Publish from the list takes exactly one row, so two selected rows are refused.
        assertTrue(Out.has("[tip] 仅支持一条数据操作。"));
        Shell.run("select " + draft, "item toolbarap tblpublish");
        assertEquals(3, fillTasks(draft).size());
        assertTrue(Out.has("[form] open soehrr_msgsendview_inh soehrr_msgsendview_inh" + draft));
    }

    @Test
    public void listOpensAndDeletes() {
        long id = task("CT01", "publish");
        long fillTask = (Long) fillTasks(id).get(0).getPkValue();
        // Saving an issue from a fill task creates a sub task whose id goes into that fill task's
        // hatchsolution.
        Shell.run("open soehrr_colltaskfillissue {\"filltask\":" + fillTask + "}", "set number \"SUB\"", "op save");
        long sub = (Long) row("soehrr_collecttask", "number", "SUB").getPkValue();
        assertEquals(sub, Store.load("soehrr_filltask", fillTask).getLong("hatchsolution"));
        Shell.run("open soehrr_collecttask_list", "link number " + id);
        assertTrue(Out.has("[form] open soehrr_clcttaskdet soehrr_clcttaskdet" + id));
        Shell.run("close", "link number " + sub);
        assertTrue(Out.has("[form] open soehrr_colltaskfillissue soehrr_colltaskfillissue" + fillTask));
        // Deleting the sub task resets hatchsolution to 0.
        Shell.run("close", "select " + sub, "item toolbarap tbldel");
        assertFalse(Store.exists("soehrr_collecttask", sub));
        assertEquals(0L, Store.load("soehrr_filltask", fillTask).getLong("hatchsolution"));
        StringBuilder many = new StringBuilder("select");
        // 201 rows exceed the 200-row limit, so the delete is refused and all 202 tasks, CT01 plus
        // these, remain.
        for (int i = 0; i < 201; i++) {
            Shell.run("data soehrr_collecttask {\"number\":\"X" + i + "\"}");
        }
        Store.query("soehrr_collecttask", new QFilter("number", "like", "X%"))
                .forEach(x -> many.append(' ').append(x.getPkValue()));
        Shell.run("op refresh", many.toString(), "op delete");
        assertTrue(Out.has("[tip] 最多可选择200条数据执行。"));
        assertEquals(202, Store.query("soehrr_collecttask").size());
    }

    @Test
    public void detailsPageCompletesAndStops() {
        long id = task("CT01", "publish");
        // flexactive0 and flexactive2 open the trace list and the summary list inside flex_def.
        Shell.run("click flexactive0", "click flexactive2");
        assertTrue(Out.has("[form] open soehrr_tasktrace_list bos_list-"));
        assertTrue(Out.has("pk=" + id + " InContainer@flex_def VIEW"));
        assertTrue(Out.has("[form] open soehrr_sumreports_list"));
        // Complete asks once; after yes no confirm is left open.
        Shell.run("op complete", "answer yes");
        assertFalse(Host.hasConfirm());
        assertTrue(Out.has("[success] 完成采集任务。"));
        assertEquals("D", Store.load("soehrr_collecttask", id).getString("status"));
        for (DynamicObject fillTask : fillTasks(id)) {
            // Every fill task that was never reported ends with D and the completion stop reason.
            assertEquals("D", fillTask.getString("taskstatus"));
            assertEquals("采集任务已完成，填报任务未上报。", fillTask.getString("stopreason"));
        }
        long other = task("CT02", "publish");
        Shell.run("op stop", "answer yes");
        assertTrue(Out.has("[success] 终止采集任务。"));
        assertEquals("E", Store.load("soehrr_collecttask", other).getString("status"));
        // Stopping gives a different stop reason from completing.
        assertEquals("采集任务已终止。", fillTasks(other).get(0).getString("stopreason"));
    }

    @Test
    public void issueFromFillTask() {
        long id = task("CT01", "publish");
        long fillTask = (Long) row("soehrr_filltask", "exeunit", E).getPkValue();
        Shell.run("open soehrr_colltaskfillissue {\"filltask\":" + fillTask + ",\"orgid\":100001}");
        // Classification, disunit and year are locked on the issue page and taken from the fill
        // task.
        assertTrue(Out.has("[enable] soehrr_colltaskfillissue reportclassify,disunit,year = false"));
        DynamicObject issue = Host.top().getModel().getDataEntity();
        assertEquals(E, issue.getLong("disunit"));
        assertEquals(100008L, issue.getLong("reportclassify"));
        assertEquals(2, issue.getDynamicObjectCollection("taskfillobjs").size());
        // Rows are prefilled with the units below E, here SH.
        assertEquals(SH, issue.getDynamicObjectCollection("taskfillobjs").get(0)
                .getDynamicObjectCollection("fillunits").get(0).getLong("fbasedataid_id"));
        Shell.run("set number \"SUB\"", "select taskfillobjs 1", "op batchsetting", "f7 fillorg", "pks " + S,
                "click btnsave", "op publish");
        // The fill-org dialog on the issue page returns through the reportUnit callback.
        assertTrue(Out.has("callback=reportUnit"));
        long sub = (Long) row("soehrr_collecttask", "number", "SUB").getPkValue();
        assertEquals(2, fillTasks(sub).size());
        assertEquals(sub, Store.load("soehrr_filltask", fillTask).getLong("hatchsolution"));
        // The issue becomes a new collection task, not CT01.
        assertTrue(id != sub);
    }

    @Test
    public void issueFormShowsThePeriodOfACyclicClassification() {
        long id = task("CT01", "publish");
        Shell.run("open soehrr_colltaskfillissue {\"filltask\":" + fillTasks(id).get(0).getPkValue() + "}");
        // RC01 is cyclic, so the issue page shows belongperiod.
        assertTrue(Out.has("[visible] soehrr_colltaskfillissue belongperiod = true"));
    }

    @Test
    public void fillUnitsFollowTheGrantList() {
        // The grant covers only E and S, so SH is left out of the fill unit picker and cannot be
        // saved.
        Shell.run("data perm_grant {\"dim\":\"fillunits\",\"orgs\":[" + E + "," + S + "]}");
        task("CT01", "save");
        assertEquals(E, Host.top().getModel().getEntryEntity("taskfillobjs").get(0)
                .getDynamicObjectCollection("fillunits").get(0).getLong("fbasedataid_id"));
        Shell.run("f7 fillunits 0");
        assertTrue(Out.has("[list] haos_adminorghr_list " + S));
        assertFalse(Out.has("[list] haos_adminorghr_list " + SH));
        // Saving a unit outside the grant is cancelled with a permission error.
        Shell.run("pks " + S, "set fillunits [" + SH + "] 1", "op save");
        assertTrue(Out.has("[error] 无”数据采集任务“的“保存”权限，请联系管理员。"));
        assertTrue(Out.has("[op] save cancelled"));
        long id = task("CT02", "publish");
        // A disunit grant without G blocks stopping a task whose disunit is G, so its status stays
        // B.
        Shell.run("data perm_grant {\"dim\":\"disunit\",\"orgs\":[" + E + "]}", "op stop");
        assertTrue(Out.has("[error] 无”数据采集任务“的“终止任务”权限，请联系管理员。"));
        assertEquals("B", Store.load("soehrr_collecttask", id).getString("status"));
    }

    @Test
    public void publishCreatesOneFillTaskPerUnit() {
        // Row 1 is set to E alone, so E gets two sheet rows and S one; the 2099 start makes the
        // tasks not yet effective.
        Shell.run("open soehrr_collecttask", "set number \"CT01\"", "set reportclassify 100008",
                "set fillunits [" + E + "] 1", "set starttime \"2099-01-01\"", "op publish");
        long id = (Long) row("soehrr_collecttask", "number", "CT01").getPkValue();
        DynamicObject east = row("soehrr_filltask", "exeunit", E);
        DynamicObject south = row("soehrr_filltask", "exeunit", S);
        assertEquals(2, east.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, south.getDynamicObjectCollection("entryentity").size());
        assertEquals(id, east.getLong("solution"));
        assertEquals(G, east.getLong("disunit"));
        // Task status E comes from the future start time; billstatus stays A.
        assertEquals("E", east.getString("taskstatus"));
        assertEquals("A", east.getString("billstatus"));
        Shell.run("open soehrr_collecttask_list", "select " + id, "op publish");
        // Publishing again is refused, since the task is no longer a draft.
        assertTrue(Out.has("[op] publish failed: 仅暂存的采集任务允许发布。"));
        Shell.run("open soehrr_collecttask", "set number \"CT02\"", "op publish");
        assertTrue(Out.has("[op] publish failed: 请设置报表的填报单位。"));
        // Neither failed publish added fill tasks, so only CT01's three remain.
        assertEquals(3, Store.query("soehrr_filltask").size());
    }

    @Test
    public void completeAndStopNeedATaskInProgress() {
        long id = task("CT01", "publish");
        // One fill task forced back to E blocks completion.
        Shell.run("data soehrr_filltask {\"id\":" + fillTasks(id).get(0).getPkValue() + ",\"solution\":" + id
                + ",\"taskstatus\":\"E\"}", "op complete");
        assertTrue(Out.has("[tip] 数据填报任务未生效,不允许完成任务。"));
        long draft = task("CT02", "save");
        // A draft can be neither completed nor stopped, and no confirm appears.
        Shell.run("data soehrr_filltask {\"solution\":" + draft + "}",
                "open soehrr_clcttaskdet {\"id\":" + draft + "}", "op complete", "op stop");
        assertTrue(Out.has("[tip] 仅进行中或待汇总的采集任务允许完成。"));
        assertTrue(Out.has("[tip] 仅进行中或待汇总的采集任务允许终止。"));
        assertFalse(Host.hasConfirm());
        assertEquals("A", Store.load("soehrr_collecttask", draft).getString("status"));
    }

    @Test
    public void datesAreChecked() {
        task("CT01", "save");
        // An end date before the start date is cleared with a tip.
        Shell.run("set datastarttime \"2024-05-01\" 0", "set dataendtime \"2024-04-01\" 0");
        assertTrue(Out.has("[tip] 数据截止日期不能早于数据开始日期。"));
        assertEquals(null, Host.top().getModel().getValue("dataendtime", 0));
        Shell.run("set endtime \"2000-01-01\"");
        assertTrue(Out.has("[tip] 结束时间不能早于开始时间。"));
        Shell.run("select taskfillobjs 0", "op batchsetting", "set datastarttime \"2024-05-01\"",
                "set dataendtime \"2024-04-01\"");
        assertEquals(null, Host.top().getModel().getValue("dataendtime"));
        // Year 2024 with Q1 on row 1 gives a data end date of March 31.
        Shell.run("close", "set year \"2024\"", "set belongperiod 100007 1");
        assertTrue(String.valueOf(Host.top().getModel().getValue("dataendtime", 1)).contains("Mar 31"));
        long id = task("CT02", "publish");
        Shell.run("open soehrr_colltaskfillissue {\"filltask\":" + fillTasks(id).get(0).getPkValue() + "}",
                "set endtime \"2031-01-01\"", "op save");
        // The issue's end time may not pass its fill task's end time, 2030-12-31.
        assertTrue(Out.has("[tip] 结束时间不能晚于填报任务的截止时间2030-12-31。"));
        CollectTaskFormService service = new CollectTaskFormService();
        // checkLeapMonth moves a date into the given year: Feb 28 becomes Feb 29 in a leap year
        // and Feb 29 becomes Feb 28 otherwise, and other dates keep their month and day.
        assertEquals("2024-02-29", service.checkLeapMonth("2019-02-28", "2024"));
        assertEquals("2023-02-28", service.checkLeapMonth("2020-02-29", "2023"));
        assertEquals("2019-03-31", service.checkLeapMonth("2019-03-31", "2024"));
    }
}
