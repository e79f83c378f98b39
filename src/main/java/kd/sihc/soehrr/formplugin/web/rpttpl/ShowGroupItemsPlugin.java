/*
 * Lists group items passed in by the caller and returns the one the user picks. afterBindData
 * deserializes the gzip-serialized ComboItem list from "groupitems" and fills one entry row per
 * item. do_save in beforeDoOperation returns the current row's data entity to the parent and
 * closes, or cancels with a tip when no row is selected.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 类名称：组项字段选择插件
 */

public class ShowGroupItemsPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Object customParam = getView().getFormShowParameter().getCustomParam("groupitems");
        List<ComboItem> comboItems = GzipTools.deSerializedBytes((String)customParam);
        // Rows are batch-built between beginInit and endInit, and setDataChanged(false) keeps the
        // filled rows from counting as user edits.
        getModel().beginInit();
        TableValueSetter tvs = new TableValueSetter();
        for (int index = 0; index < comboItems.size(); index++) {
            ComboItem item = comboItems.get(index);
            tvs.set("itemname", item.getCaption().getLocaleValue(), index);
            tvs.set("itemnumber", item.getValue(), index);
            String comboItemId = item.getId();
            String[] groupMsg = comboItemId.split("_");
            // Each item id must contain "_" with a numeric second part: "g_1001" gives 1001;
            // without it, the index or Long.parseLong throws.
            long groupItemId = Long.parseLong(groupMsg[1]);
            tvs.set("groupentry", groupItemId, index);
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // Existing rows are cleared first so binding again does not duplicate items.
        getModel().deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", tvs);
        getModel().setDataChanged(false);
        getModel().endInit();
        getView().updateView("entryentity");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // 返回值
        if (HRStringUtils.equals(operate.getOperateKey(), "do_save")) {
            int rowIndex = getView().getModel().getEntryCurrentRowIndex("entryentity");
            // With no current row the index is negative, and cancelling stops the save operation
            // from running.
            if (rowIndex < 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ShowGroupItemsPlugin_0",
                        "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            DynamicObject returnData = dataEntitys[rowIndex];
            // The whole entry row is returned, not just its item number.
            getView().returnDataToParent(returnData);
            getView().close();

        }
    }
}
