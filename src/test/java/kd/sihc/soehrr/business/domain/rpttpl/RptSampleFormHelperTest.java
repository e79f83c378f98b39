/*
 * Checks that validateNumber returns true, meaning rejected, for Chinese text and each listed
 * special character, showing the tip about sheet names and cross-sheet formulas. It returns false
 * with no tip for letters, digits, underscores and dots, and for an empty or null number.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import kd.bos.form.FormShowParameter;

public class RptSampleFormHelperTest {

    private host.FormView view;

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soehrr_reportclassify");
        view = Host.open(param, null);
    }

    @Test
    public void rejectsChineseAndEverySpecialCharacterWithATip() {
        for (String bad : new String[] {"报表1", "A+B", "A-B", "A*B", "A\\B", "A:B", "A?B", "A/B", "A[B", "A]B",
            "A<B", "A>B", "A=B", "A!B"}) {
            assertTrue(bad, RptSampleFormHelper.validateNumber(bad, view));
        }
        assertTrue(Out.has("[tip] 编码字段用于生成工作表名称和跨表计算"));
    }

    @Test
    public void acceptsLettersDigitsUnderscoresAndEmpty() {
        assertFalse(RptSampleFormHelper.validateNumber("RPT_01.a", view));
        assertFalse(RptSampleFormHelper.validateNumber("", view));
        assertFalse(RptSampleFormHelper.validateNumber(null, view));
        // No tip appears for any accepted value, null and empty included.
        assertFalse(Out.has("[tip]"));
    }
}
