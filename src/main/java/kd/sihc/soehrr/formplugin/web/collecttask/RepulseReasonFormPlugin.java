/*
 * Drives a popup that collects a rejection reason and, after the send operation, returns a fill
 * task to its reporter. With parameteroptype "repulse", the popup shows the reason area and makes
 * the reason required; in any other mode it hides the reason area and the isreject option. After a
 * successful send, it checks that the task is still in status B. It then runs the repulse
 * operation on soehrr_filltask with the reason attached, and notifies and refreshes either the
 * parent view or the grandparent view. The isreject checkbox decides whether the popup closes
 * afterwards.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @description: 打回弹窗界面插件
 */
public class RepulseReasonFormPlugin extends SoeAbstractFormPlugin {

    /**
     * Name of the operation variable that carries the entered reason into the repulse operation.
     */
    private static final String VARIABLE_REJECTREASON = "variable_rejectreason";
    private static final String REJECT_REASON_FLEX = "rejectreasonflex";
    /**
     * Static service, shared across instances, used to re-read the task status before the repulse
     * runs.
     */
    private static final FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String paraOpType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        if ("repulse".equals(paraOpType)){
            // Only repulse mode needs the reason area, so only this branch shows it.
            this.getView().setVisible(Boolean.TRUE, new String[] {REJECT_REASON_FLEX});

            FieldEdit fieldEdit = (FieldEdit) this.getControl("rejectreason");
            // The reason is required only in repulse mode; in other modes the field is hidden and
            // not required.
            fieldEdit.setMustInput(true);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[] {REJECT_REASON_FLEX, "isreject"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if ("isreject".equals(name)) {
            // The first change-set entry holds the new checkbox state: true shows isrejectflex and
            // false hides it.
            boolean isReject = (Boolean) evt.getChangeSet()[0].getNewValue();
            this.getView().setVisible(isReject, new String[] {"isrejectflex"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only the send operation triggers the repulse flow; any other operation key is ignored.
        if(HRStringUtils.equals(operateKey, "send")){
            OperationResult operationResult = args.getOperationResult();
            String paraOpType = (String)this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            String prompt = (String)this.getView().getFormShowParameter().getCustomParam("Prompt");
            // The repulse runs only if send succeeded, the mode is "repulse" and no Prompt
            // parameter was passed. Any non-empty Prompt skips the whole block.
            String page = (String)this.getView().getFormShowParameter().getCustomParam("page");
            //若已操作成功再截取prompt
            if(operationResult.isSuccess() && "repulse".equals(paraOpType)
                    && HRStringUtils.isEmpty(prompt)){
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long fillTaskId = (Long) formShowParameter.getCustomParam("id");
                List<String> taskstatus = new ArrayList<>(8);
                // Only status "B" is queried, so a task whose status has changed since the popup
                // opened returns nothing and gets the warning below.
                taskstatus.add("B");
                DynamicObject[] fillTaskDynObj = fillTaskQueryService.queryCertificateById(Collections.singletonList(fillTaskId), taskstatus);
                //检查并提示
                if(fillTaskDynObj == null || fillTaskDynObj.length == 0){
                    // The page parameter chooses which view gets the message and refresh.
                    // "repulseDetails" means the immediate parent; any other value, including
                    // null, means the grandparent.
                    if("repulseDetails".equals(page)){
                        this.getView().getParentView().showTipNotification(
                                 ResManager.loadKDString("仅已上报的填报任务允许打回。","MsgSendPlugin_10", "sihc-soehrr-formplugin")
                        );
                        //刷新界面
                        this.getView().sendFormAction(this.getView().getParentView());
                    }else{
                        this.getView().getParentView().getParentView().showTipNotification(
                                ResManager.loadKDString("仅已上报的填报任务允许打回。","MsgSendPlugin_10", "sihc-soehrr-formplugin")
                        );
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                    // Returning here skips the repulse and leaves the popup open.
                    return;
                }

                //打回操作
                OperateOption operateOption = OperateOption.create();
                // The reason is read from the model as a string and passed to the operation
                // through the variable above.
                operateOption.setVariableValue(VARIABLE_REJECTREASON, this.getModel().getValue("rejectreason").toString());
                if("repulseDetails".equals(page)){
                    // On the details page, the queried object is replaced with the task
                    // deserialized from the filltask parameter, and the operation runs on that
                    // object. The status check above was still done on the queried task.
                    fillTaskDynObj = new DynamicObject[]{
                            (DynamicObject)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("filltask"))
                    };
                }
                OperationResult repulseResult =
                        OperationServiceHelper.executeOperate("repulse", "soehrr_filltask", fillTaskDynObj, operateOption);
                // A refused repulse leaves the popup open with the operation's message.
                if (!repulseResult.isSuccess()) {
                    this.getView().showErrorNotification(repulseResult.getMessage());
                    return;
                }

                // 判断是否关闭子列表进行提交，false关，true不影响子列表
                Boolean isReject = (Boolean)this.getModel().getValue("isreject");
                // With isreject false, the popup notifies, refreshes the owning view and closes.
                // With true, it stays open and shows no success message.
                if(!isReject){
                    if("repulseDetails".equals(page)){
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("打回成功。", "RepulseReasonFormPlugin_0", "sihc-soehrr-formplugin"));
                        // Only the details path also refreshes this popup's own view before
                        // sending the action to the parent.
                        this.getView().updateView();
                        this.getView().sendFormAction(this.getView().getParentView());
                    }else{
                        this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("打回成功。", "RepulseReasonFormPlugin_0", "sihc-soehrr-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                    // The popup closes only when isreject is unchecked.
                    this.getView().close();
                }
            }
        }
    }
}
