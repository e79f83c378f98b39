/*
 * Drives the auto-fetch settings form: it rebuilds the row and column entry grids from the chosen
 * spreadsheet region, loads the analysis object's fields into four dropdowns, and caches the
 * object's group items so a row's group picker opens without another query. The region arrives
 * gzip-serialized in the custom parameter spread_selector. Group items are kept as a JSON string
 * in the page cache under ANA_GROUPS_CACHE. initAnaGroups must run before clickGroupItem, or the
 * picker opens with no items.
 */
package kd.sihc.soehrr.business.domain.autogetnum;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 自动取数设置页：区域的行列（行指标为每行的分组维度和分组项，列指标为每列取的指标），
 * 分析对象（hrptmc_anobj）的字段（hrptmc_anobjfield：fieldtype 为 index 指标、dim 分组维度、org 填报组织、date 期间）
 * 和分组维度的分组项（hrptmc_anobjgroup：field 为分组维度编码）
 */
public final class AutoGetNumFormHelper {

    /** 页面缓存：分析对象各分组维度的分组项 {维度编码: [{id, number, name}]} */
    private static final String ANA_GROUPS_CACHE = "ana_groups";

    private AutoGetNumFormHelper() {
    }

    /**
     * 按要设置的区域（spread_selector）每行一条行指标、每列一条列指标
     */
    public static void initRowColConf(SpreadModelParam param) {
        IFormView view = param.getView();
        String selectorStr = view.getFormShowParameter().getCustomParam("spread_selector");
        // Without a chosen region the existing row and column entries are left as they are.
        if (selectorStr == null) {
            return;
        }
        SpreadSelector selector = GzipTools.deSerializedBytes(selectorStr);
        IDataModel model = view.getModel();
        // Old entries are removed first so that reopening the form does not pile up rows.
        model.deleteEntryData("rowentryentity");
        // Bounds are inclusive: start row 2 and end row 4 create three rows, and the first holds
        // row 2 as the 0-based index and rowno "3" as the 1-based label.
        for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
            int row = model.createNewEntryRow("rowentryentity");
            model.setValue("row", r, row);
            model.setValue("rowno", String.valueOf(r + 1), row);
        }
        model.deleteEntryData("colentryentity");
        for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
            model.setValue("col", c, model.createNewEntryRow("colentryentity"));
        }
        model.setEntryCurrentRowIndex("rowentryentity", 0);
        model.setEntryCurrentRowIndex("colentryentity", 0);
    }

    /**
     * 分析对象的下拉项：列指标、分组维度（值为字段编码），填报组织、期间字段（值为字段 id）；记下分析对象（tableName）
     */
    public static void initDropDownConf(IFormView view, DynamicObject analyseObj) {
        // Every field of the object is loaded once, and the same array serves all four dropdowns.
        DynamicObject[] fields = new HRBaseServiceHelper("hrptmc_anobjfield")
            .loadDynamicObjectArray(new QFilter("anobj", "=", analyseObj.getPkValue()));
        setComboItems(view, "colv", fields, "index");
        setComboItems(view, "groupv", fields, "dim");
        setComboItems(view, "fillorgrange", fields, "org");
        setComboItems(view, "dateperiodrange", fields, "date");
        view.getPageCache().put("tableName", analyseObj.getString("number"));
    }

    private static void setComboItems(IFormView view, String key, DynamicObject[] fields, String fieldType) {
        List<ComboItem> items = new ArrayList<>();
        // Keys ending in "range" (fillorgrange, dateperiodrange) get the field's primary key as
        // item value; colv and groupv get its number.
        boolean byId = key.endsWith("range");
        for (DynamicObject field : fields) {
            // Only fields of the matching fieldtype are listed, in load order; no match leaves the
            // dropdown empty.
            if (fieldType.equals(field.getString("fieldtype"))) {
                items.add(new ComboItem(new LocaleString(field.getString("name")),
                    byId ? String.valueOf(field.getPkValue()) : field.getString("number")));
            }
        }
        view.<ComboEdit>getControl(key).setComboItems(items);
    }

    /**
     * 分析对象各分组维度的分组项记入页面缓存
     */
    public static void initAnaGroups(IFormView view, DynamicObject analyseObj) {
        JSONObject groups = new JSONObject();
        for (DynamicObject group : new HRBaseServiceHelper("hrptmc_anobjgroup")
            .loadDynamicObjectArray(new QFilter("anobj", "=", analyseObj.getPkValue()))) {
            JSONObject item = new JSONObject();
            item.put("id", group.getPkValue());
            item.put("number", group.getString("number"));
            item.put("name", group.getString("name"));
            // The first group seen for a field creates that field's array, and later groups append
            // to it in load order.
            JSONArray items = groups.getJSONArray(group.getString("field"));
            if (items == null) {
                items = new JSONArray();
                groups.put(group.getString("field"), items);
            }
            items.add(item);
        }
        view.getPageCache().put(ANA_GROUPS_CACHE, groups.toJSONString());
    }

    /**
     * 打开分组项选择页（回调 soehrr_groupitems）：该行分组维度的分组项，标识为 "group_分组项id"
     */
    public static void clickGroupItem(SpreadModelParam param, int rowIndex, AbstractFormPlugin plugin) {
        IFormView view = param.getView();
        String groupV = (String) view.getModel().getValue("groupv", rowIndex);
        // Without a group dimension on this row there is nothing to look up, so a tip is shown and
        // no form opens.
        if (HRStringUtils.isEmpty(groupV)) {
            view.showTipNotification(ResManager.loadKDString("请先选择分组。", "AutoGetNumFormHelper_0",
                "sihc-soehrr-business"));
            return;
        }
        String cached = view.getPageCache().get(ANA_GROUPS_CACHE);
        // A missing cache entry or a dimension with no group items gives null, which the loop
        // treats as an empty list.
        JSONArray groups = cached == null ? null : JSON.parseObject(cached).getJSONArray(groupV);
        ArrayList<ComboItem> items = new ArrayList<>();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            ComboItem item = new ComboItem(new LocaleString(group.getString("name")), group.getString("number"));
            item.setId("group_" + group.getString("id"));
            items.add(item);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_groupitems");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker gets the items gzip-serialized in the groupitems parameter, and its result
        // returns to the plugin under the callback id soehrr_groupitems.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_groupitems"));
        parameter.setCustomParam("groupitems", GzipTools.toByteSerialized(items));
        view.showForm(parameter);
    }
}
