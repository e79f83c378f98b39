/*
 * Limits the fill-unit plan list to plans whose scene is A. Before a toolbar operation whose key
 * is in LIST_OP runs, it applies the shared selected-row count check from CommonListSelectCheck to
 * the current selection.
 */
package kd.sihc.soehrr.formplugin.web.config;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

/**
 * <p>功能描述：填报单位方案列表插件</p>
 */
public class FillUnitPlanListPlugin extends AbstractListPlugin implements CommonListSelectCheck {

    /**
     * 默认只显示A类方案,重写设置过滤条件方法
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 设置可以展示哪些方案
        QFilter scene = new QFilter("scene", "=", "A");
        // The scene filter is added to the filters already set by super.setFilter, so it narrows
        // them instead of replacing them.
        event.getQFilters().add(scene);
    }

    /**
     * 列表操作执行前校验选中行数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Operations whose key is not in LIST_OP skip the row count check.
        if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            listSelectCountCheck(getView(),evt,getSelectedRows());
        }
    }
}
