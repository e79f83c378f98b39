/*
 * Checks SumReportHelper's summing rules and the pages built on them. Tasks, templates, areas and
 * units are written straight into the store with data commands rather than reported. sumReport
 * takes fill-task ids and a collect-task id and returns a map. In that map, sheetJson is the
 * compressed summary workbook, and recordJson holds, per sheet, each summed cell's per-unit values
 * and the units' sort codes. getLinkedData turns that record into the cells to link. Other tests
 * check drill-down order by sort code and the trace list's row buttons for each task status.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Out;
import host.Shell;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;

public class SumReportRulesTest {

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
    }

    private static void data(String entity, String json) {
        Shell.exec("data " + entity + " " + json);
    }

    /**
     * Wraps the given dataTable cells in a one-sheet T9 workbook and returns it JSON-encoded as a
     * string, so it sits as a quoted string value inside a data command's JSON.
     */
    private static String book(String cells) {
        return JSON.toJSONString("{\"sheets\":{\"T9\":{\"name\":\"T9\",\"data\":{\"dataTable\":{" + cells + "}}}}}");
    }

    /** T9: lock A1:B1, fill A2:B2, total (calculation) A3:B3; 北区 (sort code 0102) and 西区 (0101) filled it */
    @Test
    public void cellsOfFillAndTotalAreasAreSummedWithTheirUnitsValues() {
        // The sort codes run against the ids: 西区 (12, 0101) sorts before 北区 (11, 0102).
        data("haos_adminorghr", "{\"id\":11,\"name\":\"北区\",\"sortcode\":\"0102\"}");
        data("haos_adminorghr", "{\"id\":12,\"name\":\"西区\",\"sortcode\":\"0101\"}");
        // Version row 21 carries only the A1 label 项目; the three areas hang off it through
        // repentryid 21.
        data("soehrr_rpttpl", "{\"number\":\"T9\",\"name\":\"表九\",\"entryentity\":[{\"id\":21,\"isnewversion\":true,\"json_tag\":"
            + book("\"0\":{\"0\":{\"value\":\"项目\"}}") + "}]}");
        data("soehrr_rpttplarea", "{\"repentryid\":21,\"areatype\":\"4\",\"areapoint\":\"A1:B1\"}");
        data("soehrr_rpttplarea", "{\"repentryid\":21,\"areatype\":\"1\",\"areapoint\":\"A2:B2\"}");
        data("soehrr_rpttplarea", "{\"repentryid\":21,\"areatype\":\"6\",\"areapoint\":\"A3:B3\"}");
        // 北区 (task 31) fills A1 5, A2 1, B2 "x", A3 "2.5" and C5 9. 西区 (task 32) fills A1 6, A2 4,
        // B2 5 and A3 1.
        data("soehrr_filltask", "{\"id\":31,\"exeunit\":11,\"trepcontent_tag\":" + book("\"0\":{\"0\":{\"value\":5}},"
            + "\"1\":{\"0\":{\"value\":1},\"1\":{\"value\":\"x\"}},\"2\":{\"0\":{\"value\":\"2.5\"}},\"4\":{\"2\":{\"value\":9}}") + "}");
        data("soehrr_filltask", "{\"id\":32,\"exeunit\":12,\"trepcontent_tag\":" + book("\"0\":{\"0\":{\"value\":6}},"
            + "\"1\":{\"0\":{\"value\":4},\"1\":{\"value\":5}},\"2\":{\"0\":{\"value\":1}}") + "}");

        // Trace: A1 lies in the lock area and keeps the template's 项目. A2 is 1+4=5. In B2, "x" is
        // not counted, leaving 5. A3 is 2.5+1, given back as the string "3.5". C5 is in no area
        // and is dropped.
        Map<String, String> sum = SumReportHelper.sumReport(Arrays.asList(31L, 32L), 7L);
        JSONObject table = SpreadJsonHelper.getSpreadJsonByUncompress(sum.get("sheetJson")).getJSONObject("sheets")
            .getJSONObject("T9").getJSONObject("data").getJSONObject("dataTable");
        assertEquals("项目", table.getJSONObject("0").getJSONObject("0").get("value"));
        assertEquals(5, table.getJSONObject("1").getJSONObject("0").getIntValue("value"));
        assertEquals(5, table.getJSONObject("1").getJSONObject("1").getIntValue("value"));
        assertEquals("3.5", table.getJSONObject("2").getJSONObject("0").getString("value"));
        assertNull(table.getJSONObject("4"));
        // cellSumDetail keys are row:column and hold three cells. B2's list leaves out 北区, whose
        // value was not a number. orgs keeps the order of the task ids, not sort order.
        JSONObject record = JSON.parseObject(sum.get("recordJson")).getJSONObject("T9");
        JSONObject detail = record.getJSONObject("cellSumDetail");
        assertEquals(3, detail.size());
        assertEquals(JSON.parse("[{\"orgId\":11,\"v\":1},{\"orgId\":12,\"v\":4}]"), detail.getJSONArray("1:0"));
        assertEquals(JSON.parse("[{\"orgId\":12,\"v\":5}]"), detail.getJSONArray("1:1"));
        assertEquals(JSON.parse("[{\"orgId\":11,\"sortcode\":\"0102\"},{\"orgId\":12,\"sortcode\":\"0101\"}]"), record.getJSONArray("orgs"));

        // Linked cells come back in A1 notation; a lock setting over A2:B2 removes those two,
        // leaving A3.
        assertEquals(Arrays.asList("A2", "B2", "A3"), SumReportHelper.getLinkedData(sum.get("recordJson"), "T9", Collections.emptyList()));
        AreaSettingDto lock = new AreaSettingDto("soehrr_rpttplarea");
        lock.setAreaPoint("A2:B2");
        assertEquals(Collections.singletonList("A3"), SumReportHelper.getLinkedData(sum.get("recordJson"), "T9",
            Collections.singletonList(lock)));
        // An empty id list yields null rather than an empty map.
        assertNull(SumReportHelper.sumReport(Collections.emptyList(), 7L));
    }

    @Test
    public void drillDownListsUnitsBySortCodeWithTheirValues() {
        // Drill-down rows are ordered by sort code, so unit 12 comes first; a unit with no entry
        // in record gets no fillvalue.
        Shell.run("data haos_adminorghr {\"id\":11,\"sortcode\":\"0102\"}", "data haos_adminorghr {\"id\":12,\"sortcode\":\"0101\"}",
            "open soehrr_penetrateview {\"sumValue\":\"3.5\",\"record\":[{\"orgId\":11,\"v\":\"2.5\"}],"
                + "\"orgs\":[{\"orgId\":11,\"sortcode\":\"0102\"},{\"orgId\":12,\"sortcode\":\"0101\"}]}", "show entryentity");
        assertTrue(Out.has("[caption] soehrr_penetrateview 数据穿透（3.5）"));
        assertTrue(Out.has("[show] entryentity = [{\"seq\":1,\"fillorg\":12},{\"seq\":2,\"fillorg\":11,\"fillvalue\":\"2.5\"}]"));
    }

    @Test
    public void rowButtonsFollowTheTaskStatus() {
        // Six tasks on collect task 7 get ids 100001 to 100006 in this order. The fourth string
        // closes the status and adds a reporttime, so two D tasks differ only in having one.
        String[] statuses = {"A", "B", "C", "D\",\"reporttime\":\"2024-04-01", "D", "F"};
        for (String status : statuses) {
            data("soehrr_filltask", "{\"solution\":7,\"taskstatus\":\"" + status + "\"}");
        }
        Shell.exec("open soehrr_tasktrace_list {\"collectTaskId\":7}");
        // Expected row buttons by status: A urgent only; B traceview and repulsebox; C traceview
        // and urgent; D with report time traceview; D without report time none; F traceview.
        String[] buttons = {"[\"urgent\"]", "[\"traceview\",\"repulsebox\"]", "[\"traceview\",\"urgent\"]", "[\"traceview\"]",
            "[]", "[\"traceview\"]"};
        for (int i = 0; i < buttons.length; i++) {
            String row = "[list] soehrr_tasktrace_list " + (100001 + i) + " ";
            String shown = "\"operationcolumn\":" + buttons[i] + "}";
            assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith(row) && l.endsWith(shown)));
        }
        // The two bar items stay visible until a task in status E is added; the next open then
        // hides them.
        assertFalse(Out.has("baritemap1,baritemap2 = false"));
        data("soehrr_filltask", "{\"solution\":7,\"taskstatus\":\"E\"}");
        Shell.exec("open soehrr_tasktrace_list {\"collectTaskId\":7}");
        assertTrue(Out.has("[visible] soehrr_tasktrace_list baritemap1,baritemap2 = false"));
    }
}
