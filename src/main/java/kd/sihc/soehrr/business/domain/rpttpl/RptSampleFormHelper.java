package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 表样页面帮助类
 */
public class RptSampleFormHelper {

    /** 中文及以下特殊字符：+-*\:?/[]<>=! */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    /**
     * 校验编码：编码字段用于生成工作表名称和跨表计算，不可包含中文及特殊字符
     *
     * @return true 编码不合法（已提示）
     */
    public static boolean validateNumber(String number, IFormView view) {
        if (HRStringUtils.isEmpty(number) || !INVALID_NUMBER.matcher(number).find()) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString(
                "编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!",
                "RptSampleFormHelper_0", "sihc-soehrr-business"));
        return true;
    }
}
