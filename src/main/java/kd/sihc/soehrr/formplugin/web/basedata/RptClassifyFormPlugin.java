/*
 * Checks the code of a report classification, because the code is used to name worksheets and in
 * cross-sheet calculations. `propertyChanged` passes each new code to
 * `RptSampleFormHelper.validateNumber` together with the view. `beforeDoOperation` checks again on
 * save, cancelling it and showing a tip when the helper returns true.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;

/**
 * 报表分类表单插件
 */
public class RptClassifyFormPlugin extends HRDataBaseEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        // The result of the check is ignored here, so an invalid code is only blocked when the
        // record is saved.
        if (HRStringUtils.equals(changeName, "number")) {
            // 编码：编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\:?/[]<>=!
            String newNumber = (String) pca.getChangeSet()[0].getNewValue();
            RptSampleFormHelper.validateNumber(newNumber, getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {// 保存
            String number = (String) this.getModel().getValue("number");
            // A true result means the code is invalid; the save is cancelled and the
            // allowed-character rule is shown.
            boolean invalidNumber = RptSampleFormHelper.validateNumber(number, getView());
            if (invalidNumber) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!，请重新录入。",
                        "RptTplNumberOp_0", "sihc-soehrr-opplugin"));
            }
        }
    }
}
