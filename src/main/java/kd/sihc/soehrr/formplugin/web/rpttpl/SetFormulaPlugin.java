/*
 * Runs a child form that edits the fetch formula of one cell. The opener passes a sheet id and
 * number, a gzip-serialized Cell and a formula enum name as custom params. The form shows the
 * current or default formula, locks its own sheet and toolbar, and lets the user pick a source
 * report whose sheet is loaded for selection. The cached table id in the page cache starts with
 * the opener's sheet and follows the chosen report. On "do_save", a formula with a non-empty
 * argument is written into the cell, returned to the parent under "cell", and the form closes.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.business.listener.formula.AfterSelectListener;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 *
 * @Description 设置取数公式
 */
public class SetFormulaPlugin extends SihcSpreadBasePlugin {

    @Override
    public void afterCreateNewData(final EventObject evt) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String idStr = (String) parameter.getCustomParam("id");
        this.getView().getPageCache().put("cacheTabTable", String.valueOf(idStr));
        final String srcSheetNumber = (String) parameter.getCustomParam("number");
        // The id param must be a numeric string; Long.parseLong throws otherwise.
        final long id = Long.parseLong(idStr);
        FormulaFormHelper.initDropDownList(id, srcSheetNumber, this.getView());

        // 单元格已有的公式不属于当前公式类型时，使用该类型的默认公式
        final String cellStr = (String) this.getView().getFormShowParameter().getCustomParam("cell");
        final Cell cell = (Cell) GzipTools.deSerializedBytes(cellStr);
        final String formulaEnum = (String) parameter.getCustomParam("formula");
        String formula = cell.getFormula();
        // An existing formula is kept only if it contains the requested enum name. Otherwise the
        // enum's default is used; valueOf throws if the name is not a constant of
        // ExcelFormulaEnum.
        if (HRStringUtils.isEmpty(formula) || !formula.contains(formulaEnum)) {
            formula = ExcelFormulaEnum.valueOf(formulaEnum).getFormula();
        }
        // Marks the first choice and caches the show parameter so the flag persists past this
        // request.
        this.getView().getFormShowParameter().setCustomParam("firstChoice", "1");
        this.getView().cacheFormShowParameter();
        this.getModel().setValue("formula", formula);
        SpreadCommandHelper.initSpreadApForFormula(super.getSpreadParam());
    }

    /**
     * Spreadsheet callbacks are ignored on this form.
     */
    @Override
    public void spreadCallBack(final SpreadCBackParam spreadParam) {

    }

    @Override
    public void afterBindData(final EventObject eventObject) {
        super.afterBindData(eventObject);
        // Locks Sheet1, locks every toolbar item and closes the toolbar.
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(),
                Collections.singletonList("Sheet1"));
        SpreadClientInvoker.invokeLockAllToolbarItems(this.getCliViProxy(), this.getSpreadKey(), true);
        SpreadClientInvoker.invokeCloseToolBar(this.getCliViProxy(), this.getSpreadKey());
        new HideRbForConfigCommand("3").invokeMethod(super.getSpreadParam());
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "do_save")) {
            final String cellStr = (String) this.getView().getFormShowParameter().getCustomParam("cell");
            final Cell cell = (Cell) GzipTools.deSerializedBytes(cellStr);
            final String pageFormula = (String) this.getModel().getValue("formula");
            // Measures the span from the first "(" to the last ")". For "SUM()" that is 4 − 3 = 1,
            // an empty argument, so a tip is shown and nothing is returned. "SUM(A1)" gives 3 and
            // passes.
            final int dis = pageFormula.lastIndexOf(")") - pageFormula.indexOf("(");
            if (dis == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择计算区。", "SetFormulaPlugin_0", "sihc-soehrr-business", new Object[0]));
                return;
            }
            // The formula on the page is written into the cell deserialized from the show
            // parameter, and that cell is returned to the parent.
            cell.setFormula((String) this.getModel().getValue("formula"));
            final Map<String, Serializable> result = MapInitHelper.ofMap("cell", cell);
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs pca) {
        final String changeName = pca.getProperty().getName();
        if (HRStringUtils.equals(changeName, "tarreport")) {
            // 选择取数报表
            final String dropDownName = (String) pca.getChangeSet()[0].getNewValue();
            // Derives the template sheet number and sheet id from the selected dropdown value. The
            // id replaces the cached table id set in afterCreateNewData, and the matching sheet is
            // added to the spreadsheet.
            final String tplNumber = FormulaFormHelper.getSpanSheetNumber(dropDownName);
            final long spanSheetId = FormulaFormHelper.getSpanSheetId(dropDownName);
            this.getView().getPageCache().put("cacheTabTable", String.valueOf(spanSheetId));
            FormulaFormHelper.addSheetByTableNo(tplNumber, super.getSpreadParam(), this.getView());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.initSpreadListener();
    }

    /**
     * Registers a listener that runs after each cell selection on this form's spreadsheet.
     */
    private void initSpreadListener() {
        final AfterSelectListener afterSelectListener = new AfterSelectListener(this.getView());
        this.registerAfterEvent(ActionNameEnum.CELL_SELECT, afterSelectListener);
    }
}
