/*
 * Fills a drill-through view that lists each reporting organization with its value. When new data
 * is created, it sets the form title from the passed sumValue and maps the passed records by
 * orgId. It then sorts the passed orgs by sortcode and appends one entry row per org in that
 * order. The value is set only where a record exists for that org.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PenetrateViewPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);


    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The caption inserts the sumValue custom parameter into the localized title format.
        this.getView().getFormShowParameter().setCaption(
                String.format(ResManager.loadKDString("数据穿透（%s）", "PenetrateViewPlugin_0", "sihc-soehrr-formplugin"),
                        (String) this.getView().getFormShowParameter().getCustomParam("sumValue")));
        JSONArray records = (JSONArray) this.getView().getFormShowParameter().getCustomParam("record");
        Map<String, String> orgAndValue = new HashMap<>(records.size());
        for (Object record : records) {
            // If two records share an orgId, the later one overwrites the earlier one in the map.
            orgAndValue.put(((JSONObject) record).getString("orgId"), ((JSONObject) record).getString("v"));
        }

        JSONArray orgs = (JSONArray) this.getView().getFormShowParameter().getCustomParam("orgs");

        //对填报单位按排序码进行大小排序
        orgs.sort((map1, map2) -> {
            String orderNum1 = ((JSONObject) map1).getString("sortcode");
            String orderNum2 = ((JSONObject) map2).getString("sortcode");
            // Sort codes are compared as strings, character by character, so "002" comes before
            // "010".
            return orderNum1.compareTo(orderNum2);
        });
        int len = orgs.size();
        // Each pass appends exactly one row, so the row index equals the sorted org index.
        for (int index = 0; index < len; index++) {
            String orgId = orgs.getJSONObject(index).getString("orgId");
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("fillorg", orgId, index);
            String value = orgAndValue.get(orgId);
            // An org with no matching record gets a row with an empty fillvalue.
            if (Objects.nonNull(value)) {
                this.getModel().setValue("fillvalue", value, index);
            }

        }
    }
    
}
