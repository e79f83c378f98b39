/*
 * Covers the cyclic collect-task scheme form, its batch date dialog and its list. setUp stores a
 * group with two units, a user's primary company, three period types, two classifications and four
 * enabled templates. Ids are handed out from 100001 in creation order, and the constants and
 * literal ids below follow that order. scheme opens a new RC01 scheme and leaves it on top, so
 * save and rows act on it. Tests check default rows, date rows per period type, batch dates with
 * their order check, and enabling from the form and the list.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CycCollectTaskTest {
    // units 集团 > 华东, 华南; period types 月, 季度, 年; classifications RC01 (T1 月, T2 季度, T5 without type), RC02 (T4 月)
    private static final long G = 100001L;
    private static final long E = 100002L;
    private static final long S = 100003L;
    /**
     * In creation order, 100004 is the position relation and 100005 to 100007 are month, quarter
     * and year. 100008 is RC01, 100009 is RC02, and T1, T2, T4 and T5 run from 100010 to 100013.
     */
    private static final long Q = 100006L;
    private static final long Y = 100007L;

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        Shell.run("data haos_adminorghr {\"number\":\"G\",\"sortcode\":\"01\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"E\",\"sortcode\":\"01001\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"S\",\"sortcode\":\"01002\",\"iscurrentversion\":\"1\"}",
                "data hrpi_empposorgrel {\"user\":1,\"company\":100001,\"isprimary\":true}",
                "data soebs_periodtype {\"number\":\"M\"}", "data soebs_periodtype {\"number\":\"Q\"}",
                "data soebs_periodtype {\"number\":\"Y\"}", "data soehrr_reportclassify {\"number\":\"RC01\"}",
                "data soehrr_reportclassify {\"number\":\"RC02\"}",
                "data soehrr_rpttpl {\"number\":\"T1\",\"reportclassify\":100008,\"periodtype\":100005,\"status\":\"C\",\"enable\":\"1\"}",
                "data soehrr_rpttpl {\"number\":\"T2\",\"reportclassify\":100008,\"periodtype\":100006,\"status\":\"C\",\"enable\":\"1\"}",
                "data soehrr_rpttpl {\"number\":\"T4\",\"reportclassify\":100009,\"periodtype\":100005,\"status\":\"C\",\"enable\":\"1\"}",
                "data soehrr_rpttpl {\"number\":\"T5\",\"reportclassify\":100008,\"status\":\"C\",\"enable\":\"1\"}");
    }

    /** a new scheme of RC01 (its form stays open) */
    private static void scheme(String number) {
        // 100008 is RC01, so the form fills its rows from RC01's templates.
        Shell.run("open soehrr_cyccollecttask", "set number \"" + number + "\"", "set name \"方案" + number + "\"",
                "set reportclassify 100008");
    }

    /** saves the scheme of the top form; returns its id */
    private static long save() {
        Shell.run("op save");
        return (Long) Host.top().getModel().getDataEntity().getPkValue();
    }

    private static List<DynamicObject> rows(String entry) {
        return Host.top().getModel().getEntryEntity(entry);
    }

    /**
     * Ids of the units held in a fill row's fillunits collection, in stored order.
     */
    private static List<Long> units(DynamicObject row) {
        return row.getDynamicObjectCollection("fillunits").stream().map(u -> u.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
    }

    @Test
    public void newSchemeGetsCompanyAndDefaultRowsAndBatchUnits() {
        // addreport without a classification is refused, and disunit already holds the group from
        // the user's primary position relation.
        Shell.run("open soehrr_cyccollecttask", "op addreport");
        assertTrue(Out.has("[tip] 请选择报表分类。"));
        assertEquals(G, Host.top().getModel().getDataEntity().getLong("disunit"));
        // Choosing RC01 adds two rows, the first with units E and S.
        Shell.run("set reportclassify 100008");
        assertEquals(2, rows("taskfillobjs").size());
        assertEquals(java.util.Arrays.asList(E, S), units(rows("taskfillobjs").get(0)));
        // Switching to RC02 asks first; answering no keeps RC01 and both rows.
        Shell.run("set reportclassify 100009", "answer no");
        assertTrue(Out.has("[confirm] 切换报表分类将清空已添加的报表，是否继续？"));
        assertEquals(100008L, Host.top().getModel().getDataEntity().getLong("reportclassify"));
        assertEquals(2, rows("taskfillobjs").size());
        // Batch setting on selected row 1 sets its units to E alone; row 0 keeps E and S.
        Shell.run("select taskfillobjs 1", "op batchsetting", "f7 fillorg", "pks " + E, "click btnsave");
        assertEquals(java.util.Arrays.asList(E, S), units(rows("taskfillobjs").get(0)));
        assertEquals(java.util.Arrays.asList(E), units(rows("taskfillobjs").get(1)));
        // Answering yes clears the rows and leaves RC02's single template T4.
        Shell.run("set reportclassify 100009", "answer yes");
        assertEquals(1, rows("taskfillobjs").size());
    }

    @Test
    public void dateRowsPerPeriodType() {
        scheme("CS01");
        // T3 is yearly (100014) and T6 quarterly (100015); picking them and T5 (100013) brings the
        // rows to five.
        Shell.run("data soehrr_rpttpl {\"number\":\"T3\",\"reportclassify\":100008,\"periodtype\":100007,\"status\":\"C\",\"enable\":\"1\"}",
                "data soehrr_rpttpl {\"number\":\"T6\",\"reportclassify\":100008,\"periodtype\":100006,\"status\":\"C\",\"enable\":\"1\"}",
                "op addreport", "pks 100014 100015 100013");
        assertEquals(5, rows("taskfillobjs").size());
        // Saving yields three date rows, month, quarter and year in that order, with defaults such
        // as 当月末 for month and 12月末 for year.
        save();
        List<DynamicObject> dates = rows("disdateentry");
        assertEquals(3, dates.size());
        assertEquals(Q, dates.get(1).getLong("disperiodtype"));
        assertEquals("当月末", dates.get(0).getString("dataendtimeval"));
        assertEquals("季度第1个月1日", dates.get(1).getString("datastarttimeval"));
        assertEquals("12月末", dates.get(2).getString("dataendtimeval"));
    }

    @Test
    public void batchDatesFillTheSelectedRowsAndAreSaved() {
        scheme("CS01");
        // Batch dates with no date row selected only shows a tip.
        Shell.run("op save", "op batchsettingdate");
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        Shell.run("select disdateentry 1", "op batchsettingdate");
        // For the quarter row, start months are the quarter's three months plus the next quarter's
        // first month.
        assertTrue(Out.has("startmonth.setComboItems [[\"1:季度第1个月\",\"2:季度第2个月\",\"3:季度第3个月\",\"4:次季度第1个月\"]]"));
        // Month 4 means the next quarter's first month; the row shows it and the stored scheme
        // keeps the end as quarterenddateval.
        Shell.run("set startmonth \"4\"", "set startday \"10\"", "set endmonth \"4\"", "set endday \"20\"", "click btnok",
                "op save");
        assertEquals("次季度第1个月10日", rows("disdateentry").get(1).getString("startdateval"));
        DynamicObject saved = Store.load("soehrr_cyccollecttask", Host.top().getModel().getDataEntity().getPkValue());
        assertEquals("次季度第1个月20日", saved.getString("quarterenddateval"));
    }

    @Test
    public void monthDayOrderCheck() {
        // Opens the dialog alone for the yearly period type.
        String open = "open soehrr_cycbatchsetdate {\"periodtype\":" + Y + "}";
        // In the same month, end day 10 before start day 15 is refused and no data is returned;
        // equal days are accepted and return the four numbers.
        Shell.run(open, "set startmonth \"3\"", "set startday \"15\"", "set endmonth \"3\"", "set endday \"10\"",
                "click btnok");
        assertTrue(Out.has("[tip] 填报截止日期需大于等于填报开始日期。"));
        assertEquals(null, Host.top().getReturnData());
        Shell.run("set endday \"15\"", "click btnok");
        assertTrue(Out.has("returns {\"startmonth\":3,\"endmonth\":3,\"startday\":15,\"endday\":15}"));
        Out.clear();
        // February 28 to March 1 passes because the month decides before the day; the yearly type
        // also offers a 13th option, 次年1月.
        Shell.run(open, "set startmonth \"2\"", "set startday \"28\"", "set endmonth \"3\"", "set endday \"1\"",
                "click btnok");
        assertFalse(Out.has("[tip]"));
        assertTrue(Out.has("13:次年1月"));
        // Without a periodtype parameter the dialog's periodtype stays null.
        Shell.run("open soehrr_cycbatchsetdate");
        assertEquals(null, Host.top().getModel().getValue("periodtype"));
    }

    @Test
    public void enableShowsSuccessOrOpensTheMessageDialog() {
        scheme("CS01");
        long id = save();
        // Enabling from a form opened by the list link shows success and stores enable "1".
        Shell.run("close", "open soehrr_cyccollecttask_list", "link number " + id, "op enable");
        assertTrue(Out.has("[success] 启用成功。"));
        assertEquals("1", Store.load("soehrr_cyccollecttask", id).getString("enable"));
        scheme("CS02");
        // With ismsg set, enabling opens the message dialog for this scheme instead.
        Shell.run("set ismsg true");
        id = save();
        Shell.run("op enable");
        assertTrue(Out.has("[form] open soehrr_msgsendview_inh soehrr_msgsendview_inh" + id + "session-1enable "
                + "{\"id\":" + id + ",\"parameteroptype\":\"enable\"}"));
    }

    @Test
    public void enableOnAMainTabShowsSuccessOnTheMainPage() {
        scheme("CS01");
        long id = save();
        // Enabling on a form opened as its own tab shows success and closes the form.
        Shell.run("op enable");
        assertTrue(Out.has("[success] 启用成功。"));
        assertTrue(Out.has("[form] close soehrr_cyccollecttask"));
        assertEquals("1", Store.load("soehrr_cyccollecttask", id).getString("enable"));
    }

    @Test
    public void listEnableWithoutSelectionIsRefused() {
        scheme("CS01");
        long id = save();
        // List enable with no selection is refused and enable stays "0".
        Shell.run("close", "open soehrr_cyccollecttask_list", "op enable");
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        assertEquals("0", Store.load("soehrr_cyccollecttask", id).getString("enable"));
    }

    @Test
    public void listEnablesOneRowAndOpensTheDetailsOfAnEnabledScheme() {
        scheme("CS01");
        long id = save();
        // Scheme 200 gets record X6, while the saved scheme gets R5 and R6 with different create
        // times.
        Shell.run("close", "data soehrr_cyccollecttask {\"id\":200,\"number\":\"CS02\"}",
                "data soehrr_autocollrecord {\"name\":\"R5\",\"cyctask\":" + id + ",\"createtime\":\"2024-06-01\"}",
                "data soehrr_autocollrecord {\"name\":\"R6\",\"cyctask\":" + id + ",\"createtime\":\"2024-07-01\"}",
                "data soehrr_autocollrecord {\"name\":\"X6\",\"cyctask\":200,\"createtime\":\"2024-07-01\"}",
                "open soehrr_cyccollecttask_list", "select " + id + " 200", "item toolbarap tblenable");
        // Two selected rows are refused: enable works on one row only.
        assertTrue(Out.has("[tip] 仅支持单条数据操作。"));
        // Enabling one row and following its link opens the details inside flex_def in view mode.
        Shell.run("select " + id, "item toolbarap tblenable", "link number " + id);
        assertEquals("方案CS01", Host.top().getModel().getValue("name"));
        assertEquals("1", Host.top().getModel().getValue("enable"));
        assertTrue(Out.has("pk=" + id + " InContainer@flex_def VIEW"));
        Out.clear();
        // The record tab lists only this scheme's records, newest first, so R6 precedes R5 and X6
        // is absent.
        Shell.run("click flexactive1");
        List<String> records = Out.lines().stream().filter(l -> l.startsWith("[list]")).collect(Collectors.toList());
        assertEquals(2, records.size());
        assertTrue(records.get(0).contains("R6") && records.get(1).contains("R5"));
    }
}
