/*
 * Tests the spreadsheet client events of the fill-task approval form by sending them as shell
 * scripts and reading back what the form keeps. Each test starts from a reset host, runs task B of
 * FillTaskFormsTest and opens soehrr_filltaskapproval for 100001. The tests check the
 * Base64-serialized SpreadSelector under "spread_selector", the sheet JSON under
 * "spread_table_data_cache", the "f7select" key, and what a Recorder plug-in receives. The
 * Recorder's listeners only serve events sent inside Host.request, after its initialize() has run
 * there.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import host.FormView;
import host.Host;
import host.Out;
import host.Shell;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.collecttask.FillTaskFormsTest;

public class SpreadEventsTest {

    /** a spreadsheet plug-in that keeps what reaches it */
    public static class Recorder extends SihcSpreadBasePlugin {
        /**
         * Each event overwrites these fields, so an assert sees only the latest spreadCallBack or
         * toolBarAskExecute parameter.
         */
        SpreadCBackParam called;
        SpreadCBackParam asked;

        @Override
        public void spreadCallBack(SpreadCBackParam param) {
            called = param;
        }

        @Override
        public void toolBarAskExecute(SpreadCBackParam param) {
            asked = param;
        }
    }

    private FormView view;

    @Before
    public void setUp() {
        Out.echo = false;
        // Host.reset drops every form, confirm box, stored row and printed line, so Out.has sees
        // only this test's lines.
        Host.reset();
        Shell.run(FillTaskFormsTest.task("B"), "open soehrr_filltaskapproval 100001");
        // top() gives the approval form because it is the last form opened that is not embedded.
        view = Host.top();
    }

    private SheetManager sheet() {
        // The sheet is parsed again on each call, so it reflects the cache after the last command;
        // a SheetManager kept in a variable does not follow later updates.
        return SheetManager.getSheetFromJsonStr(view.getPageCache().get("spread_table_data_cache"));
    }

    @Test
    public void selectionIsCachedAsSortedBounds() {
        Shell.run("spread selectedSpread {\"selRows\":[3,1,2],\"selCols\":[5,4],\"selections\":[{\"row\":1}]}");
        SpreadSelector s = (SpreadSelector) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("spread_selector"));
        assertEquals(new SpreadSelector(1, 4, 3, 5), s);
        assertEquals(3, s.getRowCount());
        assertEquals(2, s.getColCount());
        assertEquals(1, s.getSelections().size());
        assertTrue(Out.has("[cache] spread_selector = (1,4)-(3,5) E2:F4"));
        // A selection with column -1 is expected to leave the cached selector as it was.
        Shell.run("spread selectedSpread {\"selRows\":[2],\"selCols\":[-1]}");
        assertEquals(s, SerializationUtils.deSerializeFromBase64(view.getPageCache().get("spread_selector")));
    }

    @Test
    public void cellUpdatesAreTrimmedCachedAndSeenByTheNextUpdate() {
        // The first value has ASCII spaces in front and a full-width space behind, and both are
        // expected to be trimmed; 12.5 is expected back as a BigDecimal.
        Shell.run("spread updateCellValue {\"values\":[{\"r\":0,\"c\":0,\"v\":\"  北京　\"},{\"r\":1,\"c\":1,\"v\":12.5}]}");
        assertEquals("北京", sheet().getCell(0, 0).getValue());
        // Row 999 and column -1 lie outside the sheet and are expected to be skipped without
        // failing the batch.
        Shell.run("spread updateCellValue {\"values\":[{\"r\":2,\"c\":2,\"v\":\"x\"},{\"r\":999,\"c\":0,\"v\":\"y\"},"
            + "{\"r\":0,\"c\":-1,\"v\":\"z\"}]}",
            "spread updateFormula {\"formulas\":[{\"r\":1,\"c\":2,\"f\":\"SUM(A2:B2)\"},{\"r\":50,\"c\":0,\"f\":\"A1\"}]}");
        SheetManager sheet = sheet();
        // The value from the first command survives the second one, so an update changes the
        // cached sheet cell by cell instead of replacing it.
        assertEquals("北京", sheet.getCell(0, 0).getValue());
        // compareTo is used because BigDecimal.equals also compares scale, so 12.5 and 12.50 would
        // differ.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) sheet.getCell(1, 1).getValue()));
        assertEquals("x", sheet.getCell(2, 2).getValue());
        assertEquals("SUM(A2:B2)", sheet.getCell(1, 2).getFormula());
        // A cell that was never written gives null from getCell.
        assertNull(sheet.getCell(999, 0));
    }

    @Test
    public void cancelledCellAndFormulaUpdatesLeaveTheSheet() {
        // getCell must give a cell here, so the loaded sheet already holds (0,0) and (1,2);
        // otherwise getValue would throw.
        Object value = sheet().getCell(0, 0).getValue();
        String formula = sheet().getCell(1, 2).getFormula();
        Recorder recorder = new Recorder();
        // The view is set before initialize, the same order Host.plugins and renew use for the
        // form's own plug-ins.
        recorder.setView(view);
        Host.request(view, () -> {
            recorder.initialize();
            // Cancelling both before-events is expected to keep the value and the formula out of
            // the cached sheet.
            recorder.registerBeforeEvent(ActionNameEnum.UPDATE_VALUE, e -> e.setCancel(true));
            recorder.registerBeforeEvent(ActionNameEnum.UPDATE_MULFORMULA, e -> e.setCancel(true));
            Shell.run("spread updateCellValue {\"values\":[{\"r\":0,\"c\":0,\"v\":\"x\"}]}",
                "spread updateFormula {\"formulas\":[{\"r\":1,\"c\":2,\"f\":\"SUM(A2:B2)\"}]}");
        });
        assertEquals(value, sheet().getCell(0, 0).getValue());
        assertEquals(formula, sheet().getCell(1, 2).getFormula());
    }

    @Test
    public void pluginCallsReachThePluginParsed() {
        Recorder recorder = new Recorder();
        recorder.setView(view);
        Host.request(view, () -> {
            // within one request the recorder serves the spreadsheet's events
            recorder.initialize();
            pluginCalls(recorder);
        });
    }

    private void pluginCalls(Recorder recorder) {
        // The method text is split at the underscore: "insertVar" becomes the method name and
        // "V01" the argument, while the data is dropped.
        Shell.run("spread invokePluginMethod {\"method\":\"insertVar_V01\",\"data\":\"ignored\"}");
        assertEquals("insertVar", recorder.called.getMethodName());
        assertEquals("V01", recorder.called.getArg());
        // For openFormulaJson, the suffix "B2" goes to the custom argument and the data array goes
        // to the argument as JSON text.
        Shell.run("spread invokePluginMethod {\"method\":\"openFormulaJson_B2\",\"data\":[1,\"a\"]}");
        assertEquals("openFormulaJson", recorder.called.getMethodName());
        assertEquals("B2", recorder.called.getCusArg());
        assertEquals("[1,\"a\"]", recorder.called.getArg());
        // With no suffix or data, the row and column are joined as "row:col", here "2:5".
        Shell.run("spread invokePluginMethod {\"method\":\"linkCallBack\",\"r\":2,\"c\":5}");
        assertEquals("2:5", recorder.called.getArg());
        Shell.run("spread askExecute {\"method\":\"insertRow\",\"data\":{\"count\":2}}");
        assertEquals("insertRow", recorder.asked.getMethodName());
        Shell.run("spread getLookupData {\"r\":2,\"c\":3,\"lookupInfo\":{\"value\":\"x\"}}");
        assertEquals("D3", view.getPageCache().get("f7select"));
        assertEquals(2, recorder.getF7SelectRow());
        assertEquals(3, recorder.getF7SelectCol());
    }
}
