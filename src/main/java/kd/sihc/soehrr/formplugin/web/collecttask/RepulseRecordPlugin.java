/*
 * Shows the repulse history of a fill task. Before binding, it decodes a Base64-serialized
 * DynamicObject array from the records parameter and sorts it newest first by repulsetime. It then
 * creates one entryentity row per record with the repulser's name, the time and the reason.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description: 打回记录页面插件
 */
public class RepulseRecordPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        //参数
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String paramValue = (String) parameter.getCustomParam("records");
        //读取并转换成DynamicObject[]
        DynamicObject[] repulseRecords = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(paramValue);
        // A null or empty array leaves the grid without rows. The sort puts nulls first and then
        // reverses the order, so records with no time end up last: 09:00, null, 10:00 becomes
        // 10:00, 09:00, null.
        if(!ObjectUtils.isEmpty(repulseRecords)){
            // 按打回时间倒序
            List<DynamicObject> repulseRecordsSorted = Arrays.stream(repulseRecords)
                    .sorted(Comparator.comparing((DynamicObject obj) -> obj.getDate("repulsetime"),
                            Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed())
                    .collect(Collectors.toList());

            // Each addField call appends one value to that field's column, so row i gets the i-th
            // sorted record.
            TableValueSetter tobeIntoTVS = new TableValueSetter();
            for(DynamicObject record : repulseRecordsSorted){
                tobeIntoTVS.addField("repulser", new Object[]{record.getString("repulser.name")});
                tobeIntoTVS.addField("repulsetime", new Object[]{record.get("repulsetime")});
                tobeIntoTVS.addField("rejectreason", new Object[]{record.getString("rejectreason")});
            }

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // All collected rows are created in a single batch call.
            model.batchCreateNewEntryRow("entryentity", tobeIntoTVS);
        }
    }
}
