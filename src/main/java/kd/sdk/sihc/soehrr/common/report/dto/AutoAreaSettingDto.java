package kd.sdk.sihc.soehrr.common.report.dto;

/**
 * 系统自动取数区域的设置
 */
public class AutoAreaSettingDto extends AreaSettingDto {

    private static final long serialVersionUID = 1L;

    public AutoAreaSettingDto() {
        super("soehrr_rpttplarea_auto");
    }
}
