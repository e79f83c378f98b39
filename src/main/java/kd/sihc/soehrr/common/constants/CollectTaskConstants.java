/*
 * Entity, field, page and key names shared by the data collect task code, gathered as interface
 * constants.
 */
package kd.sihc.soehrr.common.constants;

/**
 * 数据采集任务常量
 */
public interface CollectTaskConstants {

    /**
     * These entity names match those the collect-task and fill-task query services load from.
     */
    String COLLECT_TASK = "soehrr_collecttask";

    String FILL_TASK = "soehrr_filltask";

    /**
     * This is the admin org entity that the fill-unit plan query also loads issuing units from.
     */
    String ADMIN_ORG = "haos_adminorghr";

    String RPT_TPL = "soehrr_rpttpl";

    /** 报表分录 */
    String TASK_FILL_OBJS = "taskfillobjs";

    /** 分录的填报单位 */
    String FILL_UNITS = "fillunits";

    /** 表头的执行单位：各分录填报单位的合集 */
    String EXE_UNITS = "exeunits";

    /** 填报任务的报表分录 */
    String SHEET_ENTRY = "entryentity";

    /** 报表分录和填报任务报表分录共有的字段 */
    String[] SHEET_FIELDS = {"rpttpl", "periodtype", "belongperiod", "datastarttime", "dataendtime"};

    /** 批量设置填报实例页面 */
    String BATCH_SETTING_FORM = "soehrr_batchsetfilltask";

    /** 数据采集任务的权限项 */
    String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * Key of the attachment panel control.
     */
    String ATTACHMENT_PANEL = "attachmentpanelap";

    String FLAG = "flag";

    String CANCEL = "cancel";
}
