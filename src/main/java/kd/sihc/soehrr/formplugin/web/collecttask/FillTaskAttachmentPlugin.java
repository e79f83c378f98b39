/*
 * Shows the attachments of the parent form's solution in read-only form. The form switches to view
 * status when its data is created. On binding, it reads the solution id from the parent view's
 * data entity and loads the attachments stored under the collect-task form's attachment panel for
 * that id. It then sets the visible entry on each attachment, pushes the list to the client, and
 * binds it to the local attachment control.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FillTaskAttachmentPlugin extends AbstractFormPlugin {

    /**
     * 以查看状态打开
     * @param e 数据创建Args
     */
    @Override
    public void afterCreateNewData(EventObject e){
        this.getView().setStatus(OperationStatus.VIEW);
    }
    @Override
    public void afterBindData(EventObject e) {
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachment");
        IFormView parentView = getView().getParentView();
        Object dataEntity = parentView.getModel().getDataEntity();
        // Nothing is bound when the parent has no data entity or its entity lacks a solution
        // property.
        if(!Objects.isNull(dataEntity) && ((DynamicObject) dataEntity).containsProperty("solution")){
            Long solutionId = ((DynamicObject) dataEntity).getLong("solution");
            // A solution id of 0 means no solution is linked, so the panel stays empty.
            if(solutionId==0L){
                return;
            }
            // 根据 方案id 和 方案界面的附件 key 查询附件
            List<Map<String, Object>> attachmentDatas =
                    AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
            // 设置附件的 visible 属性并推送到前端
            if(!attachmentDatas.isEmpty()){
                for (Map<String, Object> attachmentMap : attachmentDatas) {
                    // Each attachment map gets the same fixed visible value before it is sent to
                    // the client.
                    attachmentMap.put("visible", "1001");
                }
                ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                // Sets the client-side "v" property of the attachment field so the browser
                // receives the modified entries, not only the server-side binding below.
                cvp.setFieldProperty("attachment","v",attachmentDatas);
            }
            // 绑定附件
            attachmentPanel.bindData(attachmentDatas);
        }
    }
}
