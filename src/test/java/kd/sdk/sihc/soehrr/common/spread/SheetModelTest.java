/*
 * Unit tests for the spreadsheet model: compression round trips, reading and writing cells within
 * a sheet's bounds, renaming and selecting sheets, and cell-position and selector arithmetic. Each
 * test opens a fresh soehrr_filltaskview page; writing a SheetManager to its page cache and
 * reading it back checks that changes survive serialization.
 */
package kd.sdk.sihc.soehrr.common.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public class SheetModelTest {

    /**
     * Two-sheet workbook listed out of index order: B (index 1, selected, 5 rows, one cell at row
     * 1, column 2 holding 7 with formula A1+1) and A (index 0, 3 columns).
     */
    private static final String BOOK = "{\"sheets\":{\"B\":{\"name\":\"B\",\"index\":1,\"isSelected\":true,\"rowCount\":5,"
        + "\"data\":{\"dataTable\":{\"1\":{\"2\":{\"value\":7,\"formula\":\"A1+1\",\"style\":{\"td\":0}}}}}},"
        + "\"A\":{\"name\":\"A\",\"index\":0,\"columnCount\":3}}}";

    private IPageCache cache;

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soehrr_filltaskview");
        cache = Host.open(param, null).getPageCache();
    }

    /**
     * Rebuilds a new SheetManager from the cached spread_table_data_cache string, so assertions
     * see only what was serialized.
     */
    private SheetManager roundTrip(SheetManager sheet) {
        sheet.setSheetCache(cache);
        return SheetManager.getSheetFromJsonStr(cache.get("spread_table_data_cache"));
    }

    @Test
    public void jsonRoundTripsThroughCompression() {
        String zipped = GzipTools.compressJson(BOOK);
        // Compressed text starts with base64; uncompressJson returns text without that prefix
        // unchanged, so both forms are accepted.
        assertTrue(zipped.startsWith("base64"));
        assertEquals(BOOK, GzipTools.uncompressJson(zipped));
        assertEquals(BOOK, GzipTools.uncompressJson(BOOK));
        // Names come back in index order, A before B, although B comes first in the JSON.
        assertEquals(Arrays.asList("A", "B"), SpreadJsonHelper.getSheetNameList(SpreadJsonHelper.getSpreadJsonByUncompress(zipped)));
        assertEquals("x", GzipTools.<String>deSerializedBytes(GzipTools.toByteSerialized("x")));
    }

    @Test
    public void cellsAreReadAndWrittenInsideTheSheetOnly() {
        SheetManager sheet = new SheetManager(null, GzipTools.compressJson(BOOK));
        Cell cell = sheet.getCell(1, 2);
        assertEquals(7, cell.getValue());
        assertEquals("A1+1", cell.getFormula());
        assertTrue(sheet.getCell(0, 0).setValue('c'));
        // Row 4 and column 19 are still in range, since row 5 and column 20 give no cell, but a
        // plain Object value is refused with false.
        assertFalse(sheet.getCell(4, 19).setValue(new Object()));
        assertNull(sheet.getCell(5, 0));
        assertNull(sheet.getCell(0, 20));
        cell.setValue(null);
        cell.setFormula("");
        SheetManager back = roundTrip(sheet);
        // The char 'c' reads back as the string "c" after the round trip.
        assertEquals("c", back.getCell(0, 0).getValue());
        assertNull(back.getCell(1, 2).getValue());
        // A formula set to the empty string reads back as null.
        assertNull(back.getCell(1, 2).getFormula());
        back.selectSheet("A");
        // Sheet A has columnCount 3, so column 3 lies outside it.
        assertNull(back.getCell(0, 3));
        back.getCell(0, 2).setFormula("B!C2");
        assertEquals("B!C2", roundTrip(back).getCell(0, 2).getFormula());
    }

    @Test
    public void renamedSheetKeepsItsCellsAndPlace() {
        SheetManager sheet = new SheetManager("B", BOOK);
        // Renaming the selected sheet has to keep its cells, its index and its selection.
        sheet.updateSheetName("B", "RT02");
        assertEquals("RT02", sheet.getInvoker().getSheetName());
        SheetManager back = roundTrip(sheet);
        assertEquals(7, back.getCell(1, 2).getValue());
        // Index 1 still holds the renamed sheet, and the old name no longer resolves.
        assertEquals("RT02", back.getDataTableManagers().get(1).getSheetName());
        assertNull(back.getInvokerByName("B"));
        // a manager asked for a sheet the workbook lacks makes the selected sheet that sheet
        assertEquals("Sheet1", new SheetManager("Sheet1", BOOK).getDataTableManagers().get(1).getSheetName());
        SpreadCommandHelper.genSheetManagerByView(Host.top(), BOOK);
        // The manager built from the view and cached has B as its current sheet, the sheet flagged
        // isSelected in BOOK.
        assertEquals("B", SheetManager.getSheetFromJsonStr(cache.get("spread_table_data_cache")).getInvoker().getSheetName());
    }

    @Test
    public void selectorBoundsAndPositions() {
        assertEquals("A1", ExcelUtils.xy2Pos(0, 0));
        // Column 27 is AB, 26 single letters then A-prefixed ones, and zero-based row 9 is row 10.
        assertEquals("AB10", ExcelUtils.xy2Pos(27, 9));
        assertEquals(27, ExcelUtils.pos2X("AB10"));
        assertEquals(9, ExcelUtils.pos2Y("AB10"));
        SpreadSelector s = new SpreadSelector(1, 4, 3, 5);
        // Arguments are start row, start column, end row and end column, zero-based and inclusive:
        // rows 1 to 3 and columns 4 to 5 give E2:F4.
        assertEquals("E2:F4", s.getRect());
        // A selector covering one cell prints as that cell alone, without a colon.
        assertEquals("A1", new SpreadSelector(0, 0, 0, 0).getRect());
        Map<SpreadSelector, String> areas = new HashMap<>();
        areas.put(s, "fill");
        // A selector with two extra arguments equals the four-argument one as a map key, so
        // equality goes by the four bounds.
        assertEquals("fill", areas.get(new SpreadSelector(1, 4, 3, 5, 2, 2)));
        // Inclusive bounds become counts: 3 - 1 + 1 = 3 rows and 5 - 4 + 1 = 2 columns.
        assertEquals("{row=1, col=4, rowCount=3, colCount=2}", SpreadCommandHelper.getRangeMap(s).toString());
    }
}
