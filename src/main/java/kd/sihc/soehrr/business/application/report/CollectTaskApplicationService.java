/*
 * Asks the HR permission service for the current user's values on an entity's organisation
 * dimension. The reply is repacked as an AuthorizedOrgResult: an all-organisations flag plus the
 * listed organisation ids as longs.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 数据采集任务应用服务
 */
public class CollectTaskApplicationService {

    /**
     * 当前用户在实体某个组织字段上的管理员范围
     *
     * @param entityNumber 实体标识
     * @param orgField 组织字段
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String orgField) {
        // Arguments in order: current user id, app "soehrr", entity, permission item and org
        // field; the reply is cast to DimValueResult.
        DimValueResult dimValue = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValue", new Object[] {RequestContext.get().getCurrUserId(),
                        "soehrr", entityNumber, CollectTaskConstants.PERM_ITEM_ID, orgField});
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(dimValue.isAll());
        // Ids come back as text and each is parsed with Long.parseLong; a non-numeric id throws
        // NumberFormatException.
        List<Long> orgIds = dimValue.getDimValueIds().stream().map(Long::parseLong).collect(Collectors.toList());
        result.setHasPermOrgs(orgIds);
        return result;
    }
}
