/*
 * Drives the report variable and report classification forms through shell commands on a fresh
 * host and checks what reaches the store. A report variable saves at once when it has a belong
 * entity or a loadable calculator class; otherwise the save is cancelled behind a confirm and goes
 * through only on yes. A classification number with a special character shows a tip when entered
 * and is refused on save.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;

public class BaseDataFormTest {

    private static final String CONFIRM = "[confirm] 变量计算方法插件未部署，是否继续保存？";

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
    }

    @Test
    public void reportVarWithBelongEntitySavesAtOnce() {
        Shell.run("data bos_entityobject {\"number\":\"hrpi_person\"}", "open soehrr_reportvar",
                "set number \"V1\"", "set belongentity 100001", "op save");
        assertFalse(Out.has(CONFIRM));
        assertEquals(1, Store.query("soehrr_reportvar").size());
    }

    @Test
    public void reportVarWithoutMethodAsksAndSavesOnlyOnYes() {
        Shell.run("open soehrr_reportvar", "set number \"V1\"", "op save");
        assertTrue(Out.has(CONFIRM));
        // The first save is cancelled while the confirm waits, so nothing is stored until an
        // answer comes.
        assertTrue(Out.has("[op] save cancelled"));
        Shell.run("answer no");
        assertEquals(0, Store.query("soehrr_reportvar").size());
        // The earlier no stored nothing; a new save answered yes stores the variable.
        Shell.run("op save", "answer yes");
        assertEquals(1, Store.query("soehrr_reportvar").size());
    }

    @Test
    public void reportVarAsksOnlyForAMissingClass() {
        Shell.run("open soehrr_reportvar", "set number \"V1\"", "set varcalmethod \"kd.no.SuchCalculator\"", "op save");
        assertTrue(Out.has(CONFIRM));
        assertEquals(0, Store.query("soehrr_reportvar").size());
        // Clears the output so the next check sees only the second save.
        Out.clear();
        // java.util.ArrayList can be loaded, so the class check passes without asking and the
        // variable is stored.
        Shell.run("set varcalmethod \"java.util.ArrayList\"", "op save");
        assertFalse(Out.has(CONFIRM));
        assertEquals("java.util.ArrayList", Store.query("soehrr_reportvar").get(0).getString("varcalmethod"));
    }

    @Test
    public void reportClassifyRejectsABadNumberAndSavesAGoodOne() {
        Shell.run("open soehrr_reportclassify", "set number \"AB+1\"");
        assertTrue(Out.has("[tip] 编码字段用于生成工作表名称和跨表计算"));
        Shell.run("op save");
        assertTrue(Out.has("请重新录入。"));
        assertEquals(0, Store.query("soehrr_reportclassify").size());
        Shell.run("set number \"RC01\"", "op save");
        assertEquals("RC01", Store.query("soehrr_reportclassify").get(0).getString("number"));
    }
}
