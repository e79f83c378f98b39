/*
 * Exercises the template tools page. It shows and uncompresses stored spread JSON, prefixes named
 * styles with the template number, renumbers templates across sheets, styles and rule expressions,
 * and exports templates as SQL. setUp seeds RT01 with an old, a new and an editing version and
 * RT02 with one editing version, using gzip-compressed JSON built by ver and tpl, adds a rule and
 * two areas, then opens the tools page. storedJson and shown read results back from the store and
 * from the page model.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;

public class RptTplToolsTest {

    /**
     * RT01's new-version sheet has a title style and a child style whose parent is title. One cell
     * uses title, another has an inline style pointing at RT01_num, and its formulas refer to
     * RT02, so there are styles to prefix and cross-sheet references to rename.
     */
    private static final String RT01_NEW = "{\"namedStyles\":[{\"name\":\"title\"},{\"name\":\"RT01_num\",\"parentName\":\"title\"}],"
        + "\"sheets\":{\"RT01\":{\"name\":\"RT01\",\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"人数\",\"style\":\"title\"},"
        + "\"1\":{\"style\":{\"parentName\":\"RT01_num\"},\"formula\":\"RT02!B1+1\"}},\"1\":{\"0\":{\"formula\":\"RT02!A1\"}}}}}}}";
    /**
     * The old and the editing versions of RT01 both hold this empty sheet, so the tests can tell
     * them apart from the new version.
     */
    private static final String RT01_EDIT = "{\"namedStyles\":[],\"sheets\":{\"RT01\":{\"name\":\"RT01\",\"data\":{\"dataTable\":{}}}}}";
    /**
     * RT02's only style already starts with RT02_ and its formula refers to RT01, so refreshing
     * styles should leave it as it is, while renumbering must rewrite both.
     */
    private static final String RT02 = "{\"namedStyles\":[{\"name\":\"RT02_money\"}],\"sheets\":{\"RT02\":{\"name\":\"RT02\","
        + "\"data\":{\"dataTable\":{\"0\":{\"1\":{\"style\":\"RT02_money\",\"formula\":\"RT01!B1*2\"}}}}}}}";

    @Before
    public void setUp() {
        Out.echo = false;
        // One area sits on the new version 100003 (B1) and one on the old version 100002 (C1), so
        // the export can show which version's settings are written.
        Host.reset();
        // RT01 100001: an old version 100002, the new version 100003, the version in edit 100004; RT02 100005: 100006
        Shell.run("data soehrr_rpttpl " + tpl("RT01", ver("", RT01_EDIT), ver("isnewversion", RT01_NEW),
            ver("isnowedit", RT01_EDIT)), "data soehrr_rpttpl " + tpl("RT02", ver("isnowedit", RT02)),
            "data soehrr_rpttplverrule {\"reportconfid\":100001,\"repentryid\":100003,\"tarvalue\":\"RT02!B1\","
                + "\"expression\":\"RT01!B1>=RT02!B1\"}",
            "data soehrr_rpttplarea {\"reportconfid\":100001,\"repentryid\":100003,\"areatype\":\"1\",\"areapoint\":\"B1\"}",
            "data soehrr_rpttplarea {\"reportconfid\":100001,\"repentryid\":100002,\"areatype\":\"1\",\"areapoint\":\"C1\"}",
            "open soehrr_rpttpltools");
    }

    /**
     * Builds one version row: flag names the boolean set to true (isnewversion, isnowedit, or
     * empty for the old version). The same JSON is compressed into both json_tag and
     * samplejson_tag.
     */
    private static String ver(String flag, String json) {
        JSONObject ver = new JSONObject();
        ver.put(flag, true);
        ver.put("json_tag", GzipTools.compressJson(json));
        ver.put("samplejson_tag", GzipTools.compressJson(json));
        return ver.toJSONString();
    }

    /**
     * Version rows keep the order given, and that order is the entry index storedJson reads.
     */
    private static String tpl(String number, String... versions) {
        return "{\"number\":\"" + number + "\",\"entryentity\":[" + String.join(",", versions) + "]}";
    }

    /**
     * Looks the template up by number rather than id, since renumbering is checked through the new
     * number, and uncompresses the json_tag of the entry at that index; get throws if no template
     * has the number.
     */
    private static JSONObject storedJson(String number, int version) {
        DynamicObject tpl = Store.query("soehrr_rpttpl").stream().filter(t -> number.equals(t.getString("number")))
            .findFirst().get();
        String tag = tpl.getDynamicObjectCollection("entryentity").get(version).getString("json_tag");
        return JSON.parseObject(GzipTools.uncompressJson(tag));
    }

    /**
     * Reads a text field straight from the model of the top view.
     */
    private static String shown(String field) {
        return (String) Host.top().getModel().getValue(field);
    }

    @Test
    public void showJsonShowsTheNewVersionElseTheVersionInEdit() {
        // RT01 has a new version, so that version's JSON is shown. RT02 has only an editing
        // version, so that one is shown instead, and an unknown number gives the not-found tip.
        Shell.run("set shownumber \"RT01\"", "op showjson");
        assertTrue(shown("spreadcontent").contains("\"formula\":\"RT02!B1+1\""));
        Shell.run("set shownumber \"RT02\"", "op showjson");
        assertEquals(JSON.parseObject(RT02), JSON.parseObject(shown("spreadcontent")));
        Shell.run("set shownumber \"RT09\"", "op showjson");
        assertTrue(Out.has("[tip] 未获取到对应的表样。"));
    }

    @Test
    public void uncompressShowsPrettyJson() {
        Shell.run("set compressspreadjson_tag \"" + GzipTools.compressJson(RT02) + "\"", "op uncompress");
        // The uncompressed text is pretty-printed with newlines and tabs, yet parses back to the
        // same object as RT02.
        assertTrue(shown("spreadcontent2").startsWith("{\n\t\"namedStyles\":["));
        assertEquals(JSON.parseObject(RT02), JSON.parseObject(shown("spreadcontent2")));
    }

    @Test
    public void refreshStyleGivesStylesTheTemplateNumber() {
        // After refreshstyle, RT01's new version (entry 1) has title renamed to RT01_title in the
        // style list, in the child's parentName and in the cell that used it. RT02's already
        // prefixed style leaves its stored JSON unchanged.
        Shell.run("set rpttplnumbers \"RT01,RT02\"", "op refreshstyle");
        assertTrue(Out.has("[success] 刷新表样成功。"));
        JSONObject json = storedJson("RT01", 1);
        assertEquals("RT01_title", json.getJSONArray("namedStyles").getJSONObject(0).getString("name"));
        assertEquals("RT01_title", json.getJSONArray("namedStyles").getJSONObject(1).getString("parentName"));
        assertEquals("RT01_title", json.getJSONObject("sheets").getJSONObject("RT01").getJSONObject("data")
            .getJSONObject("dataTable").getJSONObject("0").getJSONObject("0").getString("style"));
        assertEquals(JSON.parseObject(RT02), storedJson("RT02", 0));
    }

    @Test
    public void renumberCarriesTheNewNumbersEverywhere() {
        // Row 0 maps RT01 to RT11 and row 1 maps RT02 to RT12. RT12's sheet is renamed, its
        // formula's RT01 reference becomes RT11 and its style takes the RT12_ prefix. Both RT01's
        // editing and new versions are renamed, the new one now pointing at RT12!A1, and the
        // rule's expression and target follow.
        Shell.run("row entryentity 0", "set oldnumber \"RT01\" 0", "set newnumber \"RT11\" 0", "row entryentity 1",
            "set oldnumber \"RT02\" 1", "set newnumber \"RT12\" 1", "op setrefreshrpttplnum");
        assertTrue(Out.has("[success] 刷新重置报表模板编码成功。"));
        JSONObject rt12 = storedJson("RT12", 0);
        JSONObject sheet = rt12.getJSONObject("sheets").getJSONObject("RT12");
        assertEquals("RT12", sheet.getString("name"));
        JSONObject cell = sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("0").getJSONObject("1");
        assertEquals("RT11!B1*2", cell.getString("formula"));
        assertEquals("RT12_money", cell.getString("style"));
        assertEquals("RT12_money", rt12.getJSONArray("namedStyles").getJSONObject(0).getString("name"));
        assertTrue(storedJson("RT11", 2).getJSONObject("sheets").containsKey("RT11"));
        assertEquals("RT12!A1", storedJson("RT11", 1).getJSONObject("sheets").getJSONObject("RT11").getJSONObject("data")
            .getJSONObject("dataTable").getJSONObject("1").getJSONObject("0").getString("formula"));
        DynamicObject rule = Store.query("soehrr_rpttplverrule").get(0);
        assertEquals("RT11!B1>=RT12!B1", rule.getString("expression"));
        assertEquals("RT12!B1", rule.getString("tarvalue"));
    }

    @Test
    public void renumberLeavesATemplateWithoutNewNumberAsItIs() {
        // Row 1 has no new number, so RT02 is stored unchanged, while RT01's rename still reaches
        // the rule expression.
        Shell.run("row entryentity 0", "set oldnumber \"RT01\" 0", "set newnumber \"RT11\" 0", "row entryentity 1",
            "set oldnumber \"RT02\" 1", "op setrefreshrpttplnum");
        assertEquals(JSON.parseObject(RT02), storedJson("RT02", 0));
        assertEquals("RT11!B1>=RT02!B1", Store.query("soehrr_rpttplverrule").get(0).getString("expression"));
    }

    @Test
    public void exportWritesTheTemplatesVersionsAndSettingsAsSql() {
        Shell.run("set exportrpttplnums \"RT01,RT02\"", "op exportrpttpl");
        // The SQL reaches the page as a JSON array argument after "setText "; the 8 characters of
        // that marker are skipped and the array's first element is the script.
        String sql = Out.lines().stream().filter(l -> l.contains("ksqltext.setText")).findFirst().get();
        sql = JSON.parseArray(sql.substring(sql.indexOf("setText ") + 8)).getString(0);
        assertTrue(sql.contains("\nDELETE FROM t_soehrr_rpttpl WHERE FID in (100001);"));
        assertTrue(sql.contains("\nINSERT INTO t_soehrr_rpttpl(FID,"));
        assertTrue(sql.contains("'RT02'"));
        // RT01's new version 100003 is exported with its compressed json_tag as is, and so are its
        // editing version 100004 and RT02's editing row 100006. Only the area on the new version
        // (100008) is written, not the one on the old version.
        String newVersion = Store.load("soehrr_rpttpl", 100001L).getDynamicObjectCollection("entryentity").get(1)
            .getString("json_tag");
        assertTrue(sql.contains("VALUES (100003,100001,") && sql.contains("'" + newVersion + "'"));
        assertTrue(sql.contains("VALUES (100004,100001,") && sql.contains("VALUES (100006,100005,"));
        assertFalse("the old version is left out", sql.contains("VALUES (100002,"));
        assertTrue(sql.contains("DELETE FROM t_soehrr_rpttplarea WHERE FID in (100008);") && !sql.contains("(100009,"));
        assertTrue(sql.contains("INSERT INTO t_soehrr_rpttplverrule(FID,"));
        // No DELETE may come right after a closing parenthesis and a newline, so each statement
        // before it ends with its semicolon.
        assertFalse(sql.contains(")\nDELETE"));

        // 101 numbers exceed the limit of 100 per export and an empty input asks for numbers;
        // neither writes SQL, so setText appears only once across the whole test.
        Shell.run("set exportrpttplnums \"" + String.join(",", Collections.nCopies(101, "RT01")) + "\"", "op exportrpttpl");
        assertTrue(Out.has("[tip] 一次最多导出100条报表模板数据。"));
        Shell.run("set exportrpttplnums \"\"", "op exportrpttpl");
        assertTrue(Out.has("[tip] 请输入要导出的报表模板编码。"));
        assertEquals(1, Out.lines().stream().filter(l -> l.contains("ksqltext.setText")).count());
    }

    @Test
    public void refreshParentNameIsIdempotentAndKeepsForeignCellStyles() {
        // A third cell gets a style from another template before refreshParentName runs twice.
        JSONObject json = JSON.parseObject(RT01_NEW);
        JSONArray styles = json.getJSONArray("namedStyles");
        JSONObject sheet = json.getJSONObject("sheets").getJSONObject("RT01");
        sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("0").put("2",
            JSON.parseObject("{\"style\":\"RT02_money\"}"));
        // Both runs must give the same JSON, so the prefix is not applied twice; the foreign
        // RT02_money style and the cell's inline parentName RT01_num stay as they are.
        FillTaskApplicationService.refreshParentName("RT01", styles, sheet);
        String once = json.toJSONString();
        FillTaskApplicationService.refreshParentName("RT01", styles, sheet);
        assertEquals(once, json.toJSONString());
        assertTrue(once.contains("\"style\":\"RT02_money\"") && once.contains("\"parentName\":\"RT01_num\""));
    }
}
