/*
 * Asks for confirmation before saving a report variable whose calculation-method plugin cannot be
 * found, but only when the record has no belonging entity. On save, `beforeDoOperation` cancels
 * the operation and shows an OK/Cancel box if the method name is empty, or if a remote BOS service
 * reports `CLASS_NOT_FOUND_EXCEPTION` for it. When the user confirms, `confirmCallBack` runs save
 * again with the option variable `save_confirm` set to "1". That flag makes `beforeDoOperation`
 * skip both prompts.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.annotation.AnnotatedPlugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ReportVarFormPlugin extends HRDataBaseEdit {

    /**
     * Serves both as the callback id of the confirm box and as the operation-option variable key
     * that marks a save the user has already confirmed.
     */
    private static final String SAVE_CONFIRM = "save_confirm";
    /**
     * Prefix of the resource key for the prompt text, giving the key `MOUDLE + "_0"`.
     */
    private static final String MOUDLE = ReportVarFormPlugin.class.getName();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (HRStringUtils.equals(source.getOperateKey(), "save")) {// 保存时校验
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject belongEntity = dataEntity.getDynamicObject("belongentity");// 所属实体不为空时跳过校验
            if (null != belongEntity) {
                return;
            }
            OperateOption option = source.getOption();
            // Defaults to "0", so a save started by the user counts as unconfirmed; only the save
            // that `confirmCallBack` re-invokes carries "1".
            String saveConfirm = option.getVariableValue(SAVE_CONFIRM, "0");
            // 变量计算方法
            String varCalMethod = dataEntity.getString("varcalmethod");
            String tipMsg = ResManager
                    .loadKDString("变量计算方法插件未部署，是否继续保存？", MOUDLE + "_0", "sihc-soehrr-common");
            // 方法名为空，且未点击是
            if (HRStringUtils.isEmpty(varCalMethod) && !HRStringUtils.equals(saveConfirm, "1")) {
                this.getView()
                        .showConfirm(tipMsg, MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(SAVE_CONFIRM, this));
                // `showConfirm` does not wait for the answer, so the save must be cancelled here;
                // the answer arrives later in `confirmCallBack`.
                args.setCancel(true);
                return;
            }
            // 方法名不为空
            Object resultObj =
                    DispatchServiceHelper.invokeBOSService("3WU4+ZTNH4D9", "PluginFormService",
                            "getAnnotatedPlugin", new Object[] {varCalMethod});
            @SuppressWarnings("unchecked")
            GenericServiceResult<AnnotatedPlugin> result =
                    (GenericServiceResult<AnnotatedPlugin>) resultObj;
            String classNotFound = ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode();
            if (HRStringUtils.equals(classNotFound, result.getCode())
                    && !HRStringUtils.equals(saveConfirm, "1")) {
                this.getView()
                        .showConfirm(tipMsg, MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(SAVE_CONFIRM, this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (HRStringUtils.equals(callBackId, SAVE_CONFIRM)
                && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // A new option carrying `save_confirm` = "1" lets the repeated save pass both checks.
            // Cancel, or any answer other than Yes, leaves the save cancelled.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(SAVE_CONFIRM, "1");
            this.getView().invokeOperation("save", operateOption);
        }
    }
}
