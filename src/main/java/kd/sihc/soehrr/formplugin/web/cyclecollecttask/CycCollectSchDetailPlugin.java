/*
 * Shows one cyclic collection task with two tabs, flexactive0 and flexactive1, whose content loads
 * into the flex_def container. beforeBindData reads the task id from the custom parameter id and
 * fills in the name, start time and enable status from that task, then opens tab 0. Clicking a tab
 * restyles both tabs and opens either the task's read-only form or the auto collection record
 * list, which receives the task id as cycCollectTaskId.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @Description:周期信息收集 任务排期详情插件
 */
public class CycCollectSchDetailPlugin extends AbstractFormPlugin {

    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
    private static final String FLEX_ACTIVE_0 = "flexactive0";
    private static final String FLEX_ACTIVE_1 = "flexactive1";
    /**
     * Style metadata for the selected tab, sent through updateControlMetadata under cstyles.
     */
    private static final String ACTIVE_SELECT_STYLE = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJhY2tncm91bmQ6IHZhcigtLXRoZW1lLWNvbG9yLWxldmVsMSk7XG4gICAgICBjb2xvcjogdmFyKC0tdGhlbWUtY29sb3IpO1xufVxuJCBbaWRePVwibGFiY2lyY2xlXCJde1xuICAgICAgYmFja2dyb3VuZDogJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG4gICAgICBoZWlnaHQ6MTRweCAhaW1wb3J0YW50O1xuICAgICAgd2lkdGg6MTRweCAhaW1wb3J0YW50O1xufSJ9";
    /**
     * Style metadata for unselected tabs, sent the same way.
     */
    private static final String ACTIVE_STYLE = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICAgYmFja2dyb3VuZDogdmFyKC0tdGhlbWUtY29sb3ItbGV2ZWwxKTtcbiAgICAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbn0ifQ==";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both tab panels must be registered here, or click is not raised for them.
        this.addClickListeners(new String[]{FLEX_ACTIVE_0, FLEX_ACTIVE_1});
    }

    /*
     * 模型初始数据，在创建完控件后被触发
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取周期信息收集任务
        long cycCollectTaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject cycCollectTask = cycCollService.queryOne(cycCollectTaskId);
        Date modifyTime = cycCollectTask.getDate("modifytime");
        String status = cycCollectTask.getString("enable");
        getModel().setValue("name", cycCollectTask.getString("name"));
        // The task's last modified time is shown as the start time.
        getModel().setValue("starttime", modifyTime);
        getModel().setValue("enable", status);
        // 默认选中周期信息收集任务
        this.clickActiveOrder(0);
    }

    /*
     * 控件单击时的触发事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The last character of the key is the tab index, so flexactive1 gives 1; this parsing
        // only handles single-digit indexes.
        if (key.contains("flexactive")) {
            int index = Integer.parseInt(key.substring(key.length() - 1));
            clickActiveOrder(index);
        }
    }

    private void clickActiveOrder(int order) {
        //先将所有页签重置为未选中样式，再设置当前页签为选中样式
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", ACTIVE_SELECT_STYLE);
        style.put("cstyles", ACTIVE_STYLE);
        // Both tabs are reset first, so the earlier selection loses its highlight whichever tab it
        // was; the bound 2 matches the two tabs.
        for (int index = 0; index < 2; index++) {
            this.getView().updateControlMetadata("flexactive" + index, style);
        }
        this.getView().updateControlMetadata("flexactive"+order,selectedStyle);
        if (order == 0) {
            //打开周期信息收集任务详情
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("soehrr_cyccollecttaskv");
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // The task's own id is the primary key, so the read-only form shows the same task.
            baseShowParameter.setPkId(this.getView().getFormShowParameter().getCustomParam("id"));
            baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            baseShowParameter.getOpenStyle().setTargetKey("flex_def");
            // Any non-null hasRight value turns on setHasRight for the view form, whatever that
            // value is; the list in tab 1 always gets setHasRight(true).
            if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("hasRight"))) {
                baseShowParameter.setHasRight(true);
            }
            this.getView().showForm(baseShowParameter);
        } else if (order == 1){
            //打开自动采集记录列表
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("soehrr_autocollrecord");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("flex_def");
            // The task id is passed on so the list can filter its records to this task.
            listShowParameter.setCustomParam("cycCollectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
            listShowParameter.setHasRight(true);
            this.getView().showForm(listShowParameter);
        }
    }

}
