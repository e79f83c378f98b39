/*
 * On the validation-rule page, turns a sheet selection into a sheet-qualified area reference and
 * merges it into the "tarvalue" target-value expression through appendOperand. Nothing happens
 * until both the rule entry and its sub-entry have at least one row.
 */
package kd.sihc.soehrr.business.listener.validator;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;

/**
 * 校验规则设置页选中单元格后：选中的区域（带工作表名）作为运算数写入当前规则的目标值表达式（tarvalue）
 */
public class AfterSelectValidatorListener implements NotifyListener {

    private final IFormView view;

    public AfterSelectValidatorListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        IDataModel model = view.getModel();
        if (model.getEntryRowCount("entryentity") == 0 || model.getEntryRowCount("subentryentity") == 0) {
            return;
        }
        // Passing true requests the sheet-qualified form of the reference, unlike the formula
        // page, which passes false.
        String area = FormulaFormHelper.areaRef(view, (SpreadSelector) event.getParam(), true);
        model.setValue("tarvalue", appendOperand((String) model.getValue("tarvalue"), area));
    }

    /**
     * 表达式加上运算数：表达式为空、或以运算符或左括号结尾时接在后面；以运算数结尾时替换该运算数（重选）；
     * 以右括号结尾时不变（其后需先有运算符）
     */
    public static String appendOperand(String expression, String operand) {
        // Trimming keeps trailing spaces from hiding the last real character.
        String text = expression == null ? "" : expression.trim();
        if (text.isEmpty()) {
            return operand;
        }
        // For example "A1 +" becomes "A1 + B2", and a trailing "(" likewise takes a space and then
        // the operand.
        if (text.matches(".*[+\\-*/(]$")) {
            return text + " " + operand;
        }
        if (text.endsWith(")")) {
            // The untrimmed original is returned here, so its surrounding spaces are kept.
            return expression;
        }
        int space = text.lastIndexOf(' ');
        // Operands are taken to be space-separated, so "A1 + B2" with the new operand C3 gives "A1
        // + C3", while an expression with no space, such as "A1", is replaced whole by the
        // operand.
        return space < 0 ? operand : text.substring(0, space + 1) + operand;
    }
}
