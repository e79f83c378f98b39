/*
 * Checks the rules the template operations rely on, without going through the list page: how
 * RptTplService rotates version rows across audits, what modifying the sample clears, and how
 * changing the collect type switches area types. Each test resets the host and seeds its templates
 * through RptTplFormTest.lockedTemplate.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/** the rules the template jobs rest on: version rows, area clearing, the collect-type switch */
public class RptTplRulesTest {

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
    }

    @Test
    public void eachAuditMakesTheEditedRowTheOnlyNewVersionAndAddsAnEditingCopy() {
        RptTplFormTest.lockedTemplate("1");
        RptTplService service = RptTplService.getInstance();
        // Each pass mimics an audit: tag the editing row, then newNowEditEntry, then
        // copyNewToEditVersion. Pass one promotes row 0 and adds row 1. Pass two promotes row 1,
        // strips both flags from row 0 and adds row 2, which carries the v2 tag. The area is
        // copied on each pass, so there are three.
        for (int audit = 1; audit <= 2; audit++) {
            DynamicObject tpl = Store.load("soehrr_rpttpl", 100001L);
            service.getNowEditEntry(tpl).set("samplejson_tag", "v" + audit);
            service.newNowEditEntry(tpl);
            service.copyNewToEditVersion(new DynamicObject[] {tpl});
        }
        DynamicObjectCollection rows = Store.load("soehrr_rpttpl", 100001L).getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        assertFalse(rows.get(0).getBoolean("isnewversion") || rows.get(0).getBoolean("isnowedit"));
        assertTrue(rows.get(1).getBoolean("isnewversion") && !rows.get(1).getBoolean("isnowedit"));
        assertTrue(rows.get(2).getBoolean("isnowedit") && !rows.get(2).getBoolean("isnewversion"));
        assertEquals("v2", rows.get(2).getString("samplejson_tag"));
        // getNowEditEntryId looks the row up by template number and must agree with the stored
        // editing row.
        assertEquals(rows.get(2).getLong("id"), service.getNowEditEntryId("RT01"));
        assertEquals(3, Store.query("soehrr_rpttplarea").size());
    }

    @Test
    public void modifyingTheSampleClearsOnlyFormulasInsideAreasAndOnlyThisTemplatesSettings() {
        RptTplFormTest.lockedTemplate("1");
        // The extra area with reportconfid and repentryid 9 belongs to no seeded template. After
        // rpt_modify is confirmed, getFormula4Clear gets a sheet with formulas at rows 1 and 7,
        // column 1, zero-based.
        Shell.run("data soehrr_rpttplarea {\"reportconfid\":9,\"repentryid\":9,\"areatype\":\"1\",\"areapoint\":\"B2\"}",
            "open soehrr_rpttpl 100001", "op nextstep", "op rpt_modify", "answer yes",
            "spread invokePluginMethod {\"method\":\"getFormula4Clear\",\"data\":{\"sheets\":{\"RT01\":{\"name\":\"RT01\","
                + "\"data\":{\"dataTable\":{\"1\":{\"1\":{\"formula\":\"A1\"}},\"7\":{\"1\":{\"formula\":\"A2\"}}}}}}}}");
        // Only the formula at row 1, column 1 (B2) is cleared and row 7 keeps its own; of all
        // areas, only the one with repentryid 9 survives.
        SheetManager sheet = SheetManager.getSheetFromJsonStr(Host.top().getPageCache().get("spread_table_data_cache"));
        assertNull(sheet.getCell(1, 1).getFormula());
        assertEquals("A2", sheet.getCell(7, 1).getFormula());
        assertEquals(1, Store.query("soehrr_rpttplarea").size());
        assertEquals(9L, Store.query("soehrr_rpttplarea").get(0).getLong("repentryid"));
    }

    @Test
    public void listCollectTypeMakesFillAreasDynamicAndSumMakesThemFillAgain() {
        // Setting collecttype to 2 must turn every seeded area to type 2, and setting it back to 1
        // turns them all to 1.
        RptTplFormTest.lockedTemplate("1", "2");
        Shell.run("open soehrr_rpttpl 100001", "set collecttype \"2\"");
        assertEquals("[2, 2]", types());
        Shell.run("set collecttype \"1\"");
        assertEquals("[1, 1]", types());
    }

    /**
     * Sorting makes the result independent of store order, so it can be compared as a plain list
     * string.
     */
    private static String types() {
        return Store.query("soehrr_rpttplarea").stream().map(r -> r.getString("areatype")).sorted()
            .collect(java.util.stream.Collectors.toList()).toString();
    }
}
