/*
 * Drives the report template list page through the shell host against an in-memory store. setUp
 * resets the host, seeds one locked template with an area, a rule and a variable plus a second
 * template, then opens the list. Each test selects rows, runs list operations and checks the store
 * and the tips written to output.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RptTplListTest {

    @Before
    public void setUp() {
        Out.echo = false;
        // The reset comes before any seeding so every test starts from the same store contents,
        // which the fixed ids in the tests rely on.
        Host.reset();
        // RT01 100001 (version row 100002) with an area, a rule and a variable; RT02 100006 (row 100007)
        RptTplFormTest.lockedTemplate("1");
        Shell.run("data soehrr_rpttplverrule {\"reportconfid\":100001,\"repentryid\":100002,\"point\":\"RT01!B2\"}",
            "data soehrr_rpttplvar {\"reportconfid\":100001,\"repentryid\":100002,\"varnumber\":\"V01\"}",
            "data soehrr_rpttpl {\"number\":\"RT02\",\"entryentity\":[{\"isnowedit\":true}]}",
            "open soehrr_rpttpl_list");
    }

    @Test
    public void deleteRemovesTheTemplateAndItsSettings() {
        // Deleting 100001 must leave only RT02 and also remove every area, rule and variable
        // seeded for that template.
        Shell.run("select 100001", "op delete");
        assertEquals(1, Store.query("soehrr_rpttpl").size());
        assertTrue(Store.query("soehrr_rpttplarea").isEmpty());
        assertTrue(Store.query("soehrr_rpttplverrule").isEmpty());
        assertTrue(Store.query("soehrr_rpttplvar").isEmpty());
    }

    @Test
    public void disableOfATemplateInUseWarnsButDisables() {
        // RT02 has no references, so disabling it shows no tip; once an enabled cycle collect task
        // lists 100001 among its fill objects, disabling shows the in-use tip but still sets
        // enable to 0.
        Shell.run("select 100006", "op disable");
        assertFalse(Out.has("[tip]"));
        Shell.run("data soehrr_cyccollecttask {\"enable\":\"1\",\"taskfillobjs\":[{\"rpttpl\":100001}]}",
            "select 100001", "op disable");
        assertTrue(Out.has("[tip] 已有待生效的数据填报任务或已启用的周期采集方案引用该模板"));
        assertEquals("0", Store.load("soehrr_rpttpl", 100001L).getString("enable"));
    }

    @Test
    public void auditCopiesTheNewVersionToANewEditingVersion() {
        // Submit then audit turns the existing row into the new version and appends an editing
        // row; each settings entity must then hold exactly one record keyed to the editing row's
        // id.
        Shell.run("select 100001", "op submit", "op audit");
        DynamicObjectCollection rows = Store.load("soehrr_rpttpl", 100001L).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).getBoolean("isnewversion"));
        assertTrue(rows.get(1).getBoolean("isnowedit"));
        long editId = rows.get(1).getLong("id");
        for (String entity : new String[] {"soehrr_rpttplarea", "soehrr_rpttplverrule", "soehrr_rpttplvar"}) {
            assertEquals(entity, 1, Store.query(entity).stream().filter(r -> r.getLong("repentryid") == editId).count());
        }
    }

    @Test
    public void aListOperationWithoutSelectionIsStopped() {
        // With no row selected, both a toolbar item and a list operation give the select-data tip;
        // the item is cancelled and the audit leaves status A.
        Shell.run("item toolbarap tbldel");
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        assertTrue(Out.has("[item] tbldel cancelled"));
        Out.clear();
        Shell.run("op audit");
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        assertEquals("A", Store.load("soehrr_rpttpl", 100001L).getString("status"));
    }
}
