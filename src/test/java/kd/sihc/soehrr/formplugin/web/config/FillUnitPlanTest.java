/*
 * Exercises the fill-unit plan form and list. setUp stores two units, the default classification
 * and eleven employees, then opens a new plan FP01 with 华东 on entry row 0. The tests check the
 * default classification, the per-unit save permission, the ten-notifier cap, copying, and the
 * list's scene filter.
 */
package kd.sihc.soehrr.formplugin.web.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class FillUnitPlanTest {
    /**
     * Id of the stored classification that a new plan's reportclassify starts with.
     */
    private static final long DEFAULT_CLASS = 1905987951427336192L;

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        // units 100001 华东, 100002 华南; employees 100003..100013
        Shell.run("data haos_adminorghr {\"number\":\"E\"}", "data haos_adminorghr {\"number\":\"S\"}",
                "data soehrr_reportclassify {\"id\":" + DEFAULT_CLASS + ",\"number\":\"DEF\"}");
        for (int i = 1; i <= 11; i++) {
            Shell.run("data hrpi_employeef7query {\"number\":\"P" + i + "\"}");
        }
        Shell.run("open soehrr_fillunitplan", "set number \"FP01\"", "set name \"华东方案\"", "row entryentity 0",
                "set exeunit 100001 0");
    }

    private static DynamicObject plan() {
        return Host.top().getModel().getDataEntity();
    }

    @Test
    public void newPlanHasDefaultClassificationAndSavesOnlyGrantedUnits() {
        assertEquals(DEFAULT_CLASS, plan().getDynamicObjectCollection("reportclassify").get(0).getLong("fbasedataid_id"));
        // The grant covers only unit 100001, so a plan with a row for 100002 is refused and
        // nothing is stored; switching row 1 to 100001 lets it save.
        Shell.run("row entryentity 1", "set exeunit 100002 1", "data perm_grant {\"dim\":\"fillunits\",\"orgs\":[100001]}",
                "op save");
        assertTrue(Out.has("[error] 无”填报单位方案“的“保存”权限，请联系管理员。"));
        assertTrue(Store.query("soehrr_fillunitplan").isEmpty());
        Shell.run("set exeunit 100001 1", "op save");
        assertEquals(1, Store.query("soehrr_fillunitplan").size());
    }

    @Test
    public void notifiersAreCappedAtTen() {
        // Picking eleven notifiers trips the cap: a tip is shown and ten are kept. A later pick of
        // two replaces the list without a tip.
        Shell.run("select entryentity 0", "f7 msgnotifier 0",
                "pks 100003 100004 100005 100006 100007 100008 100009 100010 100011 100012 100013");
        assertTrue(Out.has("[tip] 最多可以选择10位接收人。"));
        assertEquals(10, plan().getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("msgnotifier").size());
        Out.clear();
        Shell.run("f7 msgnotifier 0", "pks 100013 100012");
        assertFalse(Out.has("[tip]"));
        assertEquals(2, plan().getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("msgnotifier").size());
    }

    @Test
    public void copyIsNamedAfterTheSourceWithoutClassifications() {
        // The copy is named after the source with a -复制 suffix, needs its own number to save, and
        // carries no classifications.
        Shell.run("op save", "op copy", "set number \"FP02\"", "op save");
        assertEquals("华东方案-复制", plan().getString("name"));
        assertEquals(2, Store.query("soehrr_fillunitplan").size());
        assertTrue(Store.query("soehrr_fillunitplan").get(1).getDynamicObjectCollection("reportclassify").isEmpty());
    }

    @Test
    public void listShowsSceneAPlansAndNeedsASelection() {
        // A scene B plan is left out of the list, and delete with nothing selected only shows a
        // tip.
        Shell.run("op save", "data soehrr_fillunitplan {\"number\":\"FPB\",\"scene\":\"B\"}", "open soehrr_fillunitplan_list",
                "item toolbarap tbldel");
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("[list]") && l.contains("FP01")));
        assertFalse(Out.lines().stream().anyMatch(l -> l.startsWith("[list]") && l.contains("FPB")));
        assertTrue(Out.has("[tip] 请选择要执行的数据。"));
        assertEquals(2, Store.query("soehrr_fillunitplan").size());
    }
}
