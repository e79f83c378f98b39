/*
 * On the formula-setting page, turns each sheet selection into an area reference without the sheet
 * name and writes it into the "formula" field through fillFormulaArea. A "firstChoice" custom
 * parameter of "1" makes the first selection replace the bracket contents. After that the
 * parameter is set to "0" and the show parameter is cached again, so later selections are appended
 * as further arguments.
 */
package kd.sihc.soehrr.business.listener.formula;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;

/**
 * 公式设置页选中单元格后：选中的区域写入公式的括号。打开后的第一次选择（firstChoice 为 "1"）替换括号内原有的区域，
 * 之后的选择作为又一个参数加在后面
 */
public class AfterSelectListener implements NotifyListener {

    private final IFormView view;

    public AfterSelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        FormShowParameter parameter = view.getFormShowParameter();
        boolean first = "1".equals(parameter.getCustomParam("firstChoice"));
        String area = FormulaFormHelper.areaRef(view, (SpreadSelector) event.getParam(), false);
        view.getModel().setValue("formula",
            FormulaFormHelper.fillFormulaArea((String) view.getModel().getValue("formula"), area, first));
        if (first) {
            parameter.setCustomParam("firstChoice", "0");
            // Caching the show parameter stores the changed flag, so later selection events read
            // "0" and append instead of replacing.
            view.cacheFormShowParameter();
        }
    }
}
