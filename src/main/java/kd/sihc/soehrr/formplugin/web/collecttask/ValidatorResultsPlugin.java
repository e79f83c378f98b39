/*
 * Fills an entry grid with report check errors. The opener passes a Base64-serialized
 * ReportVerResult under checkresult, beforeBindData turns each error into one row, and getCell
 * converts the stored row:column text into an Excel-style cell position.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.application.report.ReportVerResult;

public class ValidatorResultsPlugin extends AbstractListPlugin {
    /**
     * 绑定数据前事件，将校验结果填入分录
     *
     * @param event 数据绑定前事件对象
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String paramValue = (String) parameter.getCustomParam("checkresult");
        // The parameter must be present and deserialize to ReportVerResult, since both the cast
        // and getErrors rely on it.
        ReportVerResult checkResult = (ReportVerResult) SerializationUtils.deSerializeFromBase64(paramValue);
        List<Map<String, String>> errorList = checkResult.getErrors();
        TableValueSetter tobeIntoTVS = new TableValueSetter();
        // Each record adds one value per field in the same order, so the nth value of every field
        // lands in the nth new row; an empty list adds no rows.
        for (Map<String, String> record : errorList) {
            String cell = record.get("cell");
            String pos = getCell(cell);
            String error = record.get("error");
            tobeIntoTVS.addField("cell", new Object[]{pos});
            tobeIntoTVS.addField("checklevel", new Object[]{record.get("level")});
            tobeIntoTVS.addField("form", new Object[]{record.get("sheet")});
            tobeIntoTVS.addField("comparator", new Object[]{error});

        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tobeIntoTVS);
    }

    /**
     * Expects "row:col"; e.g. "3:2" passes column 2 and row 3 to xy2Pos in that order, and a
     * non-integer part makes Integer.valueOf throw NumberFormatException.
     */
    private String getCell(String cell) {
        String[] split = cell.split(":");
        Integer row = Integer.valueOf(split[0]);
        Integer col = Integer.valueOf(split[1]);
        String pos = ExcelUtils.xy2Pos(col, row);
        return pos;
    }
}
