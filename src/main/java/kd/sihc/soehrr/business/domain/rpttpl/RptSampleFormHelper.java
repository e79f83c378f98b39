package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;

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

    /**
     * 填报任务的区域图例：各区域类型的名称和底色；页面缓存 legend 记下已加载
     */
    public static void loadLegend4FillTask(IFormView view) {
        view.getService(IClientViewProxy.class).invokeControlMethod("legendap", "setLegend",
            Arrays.stream(AreaSettingEnum.values()).map(a -> MapInitHelper.ofMap("name", a.getName(), "color", a.getColor()))
                .collect(Collectors.toList()));
        view.getPageCache().put("legend", "1");
    }
}
