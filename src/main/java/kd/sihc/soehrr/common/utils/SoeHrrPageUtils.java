/*
 * Static page helpers for the report forms. One sets a form to view or edit after an operation,
 * based on its status or enable field. The others give the compressed sheet JSON that the template
 * page is editing, falling back to a blank one-sheet workbook named after the template code.
 */
package kd.sihc.soehrr.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 页面工具
 */
public final class SoeHrrPageUtils {

    private SoeHrrPageUtils() {
    }

    /**
     * 操作后的编辑状态：有单据状态的（报表模板），已保存的草稿置为编辑状态；
     * 没有单据状态的（周期采集方案），已启用的只能查看，未启用的编码不可修改
     */
    public static void setViewEditAfterOperation(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject data = model.getDataEntity();
        // A form with a billstatus property is read through it, any other through status; a null
        // from either field takes the enable-based branch below.
        Object status = data.containsProperty("billstatus") ? model.getValue("billstatus") : model.getValue("status");
        if (status == null) {
            if ("1".equals(data.getString("enable"))) {
                view.setStatus(OperationStatus.VIEW);
            } else {
                view.setEnable(Boolean.FALSE, "number");
            }
            return;
        }
        boolean saved = !Long.valueOf(0L).equals(data.getPkValue());
        // Only a saved draft (status A) whose page was not opened in EDIT is switched to EDIT; a
        // primary key of 0 means the entity is unsaved, so nothing changes.
        if (saved && "A".equals(status) && view.getFormShowParameter().getStatus() != OperationStatus.EDIT) {
            view.setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 报表模板页（父页面）正在编辑的版本的表样 json（压缩）；还没有表样时为以模板编码命名的空工作簿
     */
    public static String getSpreadJsonByPView(IFormView parentView) {
        IDataModel model = parentView.getModel();
        for (DynamicObject entry : model.getEntryEntity("entryentity")) {
            // Only a row flagged isnowedit with a non-empty samplejson_tag counts, and the first
            // such row in entry order wins.
            if (entry.getBoolean("isnowedit") && HRStringUtils.isNotEmpty(entry.getString("samplejson_tag"))) {
                return entry.getString("samplejson_tag");
            }
        }
        return blankSpreadJson((String) model.getValue("number"));
    }

    /**
     * 只有一个工作表的空工作簿 json（压缩）；名称为空时为 Sheet1
     */
    public static String blankSpreadJson(String sheetName) {
        // The same name is both the key in sheets and the sheet's own name, so the two always
        // match; for example, a null template code gives one sheet called Sheet1.
        String name = HRStringUtils.isEmpty(sheetName) ? "Sheet1" : sheetName;
        JSONObject sheet = new JSONObject();
        sheet.put("name", name);
        sheet.put("index", 0);
        sheet.put("isSelected", true);
        JSONObject sheets = new JSONObject();
        sheets.put(name, sheet);
        JSONObject workbook = new JSONObject();
        workbook.put("namedStyles", new JSONArray());
        workbook.put("sheets", sheets);
        return GzipTools.compressJson(workbook.toJSONString());
    }
}
