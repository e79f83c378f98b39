/*
 * Extends the report-template list with checks and side work around list operations.
 * beforeDoOperation checks how many rows are selected for count-sensitive operations and tags
 * submit as coming from the list. Before a delete it collects each template's cached report data,
 * passes selected referencing entities to the backend as entities to ignore, and stores the data
 * in the page cache. afterDoOperation reads that cache back to remove related data once the delete
 * succeeds. After an audit it fills in the current edit-version entries.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

/**
 * description: 成果模板列表插件
 */
public class RptTplListPlugin extends HRCoreBaseBillList implements CommonListSelectCheck {

    /**
     * 模板关联的实体标识
     */
    private static final String AREA_ENTITYS = "soehrr_rpttplarea,soehrr_rpttplarea_auto";

    /**
     * 模板引用表-需忽略掉的实体标识
     */
    private static final Map<String, String> IGNORE_ENTITY = MapInitHelper
            .ofMap(
                    "soehrr_rpttplarea", AREA_ENTITYS,
                    "soehrr_rpttplarea_auto", AREA_ENTITYS
            );

    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
    /**
     * Entities whose references are passed through unchanged as ignorable; any other referencing
     * entity that is not an area entity is left out.
     */
    private static final List<String> IGNORE_LIST = Lists.newArrayList("soehrr_rpttplvar","soehrr_rpttplverrule");
    /**
     * 模板相关操作的公用Service
     */
    private RptTplService rptTplService = RptTplService.getInstance();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Selection-count checks run only for these five operation keys; other keys skip them.
        List<String> countCheckOps = Lists.newArrayList("delete", "audit", "unaudit",
                "submit", "unsubmit");
        if(countCheckOps.contains(operateKey)){
            listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        }

        if ("submit".equals(operateKey)) {
            OperateOption option = operate.getOption();
            // The submit option carries from=bos_list so the operation backend can tell the call
            // came from this list.
            option.setVariableValue("from", "bos_list");
            operate.setOption(option);
        } else if (HRStringUtils.equals(operateKey, "delete")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // 提交删除前，提取缓存数据，并放入缓存
            List<ReportCacheDto> cacheDtosByIds = rptTplService.setCacheDtosDeleteByIds(primaryKeyValues);
            // 从缓存数据中提取到引用的实体标识，并返回到删除操作后台插件中
            List<String> ignoresEntity = cacheDtosByIds.stream().map(ReportCacheDto::getEntityId)
                    .distinct().collect(Collectors.toList());
            // Either area entity maps to the combined area string, and entities in IGNORE_LIST are
            // kept as they are. Example: ids [soehrr_rpttplarea, soehrr_rpttplvar, x] give
            // "soehrr_rpttplarea,soehrr_rpttplarea_auto,soehrr_rpttplvar".
            List<String> realIgnores = Lists.newArrayListWithExpectedSize(ignoresEntity.size());
            for (String ignore : ignoresEntity) {
                String entityId = IGNORE_ENTITY.get(ignore);
                if (HRStringUtils.isNotEmpty(entityId)) {
                    realIgnores.add(entityId);
                } else {
                    if(IGNORE_LIST.contains(ignore)){
                        realIgnores.add(ignore);
                    }
                }
            }
            // The option variable is only set when at least one ignorable entity was found.
            if (HRCollUtil.isNotEmpty(realIgnores)) {
                operate.getOption().setVariableValue("ignorerefentityids", String.join(",", realIgnores));
            }
            // 缓存起来，供后续删除后续处理
            this.getView().getPageCache().put("delete", GzipTools.toByteSerialized(cacheDtosByIds));
        } else if ("disable".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Primary keys are cast straight to Long, so the list's keys must be Long values.
            List<Long> rptTplIds = selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            List<DynamicObject> fillTasks = ReportService.ins().queryBeRunByRptTpl(rptTplIds);
            DynamicObject[] cycCollSchemas = cycCollService.queryEnableByRptTplIds(rptTplIds);
            // A template still used by a pending fill task or an enabled cycle collection scheme
            // only produces a warning tip here.
            if (HRCollUtil.isNotEmpty(fillTasks) || HRArrayUtils.isNotEmpty(cycCollSchemas)) {
                String msg = ResManager.loadKDString("已有待生效的数据填报任务或已启用的周期采集方案引用该模板，请检查任务或方案配置。",
                        "RptTplListPlugin_1", "sihc-soehrr-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adEvent) {
        super.afterDoOperation(adEvent);

        String operateKey = adEvent.getOperateKey();
        if (HRStringUtils.equals(operateKey, "delete")) {
            // Cleanup runs only if the whole delete reports success; when nothing was cached,
            // nothing is removed.
            if (adEvent.getOperationResult().isSuccess()) {
                // 删除成功后，删除相关的附件信息等
                String cacheStr = this.getView().getPageCache().get("delete");
                if (HRStringUtils.isNotEmpty(cacheStr)) {
                    List<ReportCacheDto> cacheDtos = GzipTools.deSerializedBytes(cacheStr);
                    rptTplService.deleteRptTplDtos(cacheDtos);
                }
            }

        } else if (HRStringUtils.equals(operateKey, "audit")) {//审核后补全最新编辑版本分录
            OperationResult operationResult = adEvent.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // If no template was audited successfully, nothing is loaded or rewritten.
            if (HRCollUtil.isEmpty(successPkIds)) {
                return;
            }
            List<Long> rptTplIds =
                    successPkIds.stream().map(v -> (Long)v).collect(Collectors.toList());
            DynamicObject[] rptTpls =
                RptTplService.getInstance().queryNowEntryEntityByIds("json_tag", rptTplIds);
            for (DynamicObject rptTpl : rptTpls) {
                rptTplService.newNowEditEntry(rptTpl);
            }
            rptTplService.copyNewToEditVersion(rptTpls);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // The same count check applies to toolbar items whose keys are in LIST_OP, before their
        // operation starts.
        if(SoehrrProjectNameConstants.LIST_OP.contains(operationKey)){
           listSelectCountCheck(this.getView(),evt,this.getSelectedRows());
        }
    }
}
