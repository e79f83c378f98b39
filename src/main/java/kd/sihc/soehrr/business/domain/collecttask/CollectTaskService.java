/*
 * Decides whether the current user may act on a collect task by loading the task and checking two
 * permission layers in order: the admin organisations granted on the task's disunit field, then
 * the user's business-unit organisations against the task's org field. A single shared instance is
 * reached through ins().
 */
package kd.sihc.soehrr.business.domain.collecttask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;

/**
 * 数据采集任务服务
 */
public class CollectTaskService {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /**
     * 当前用户可否操作该采集任务：管理员范围（全部，或含任务的下达单位），再是业务单元权限（全部，或含任务的组织）
     *
     * @param collectTaskId 采集任务，为 null 时页面不属于某个任务，不校验
     * @param view 操作的页面
     */
    public boolean checkPerm(Long collectTaskId, IFormView view) {
        // A page with no task id skips the check, while an id whose task cannot be loaded is
        // refused just below.
        if (collectTaskId == null) {
            return true;
        }
        DynamicObject collectTask = CollectTaskQueryService.getByTaskId(collectTaskId);
        if (collectTask == null) {
            return false;
        }
        AuthorizedOrgResult adminOrgs = ServiceFactory.getService(CollectTaskApplicationService.class)
            .getUserAdminOrgs("soehrr_collecttask", "disunit");
        if (adminOrgs.isHasAllOrgPerm()) {
            return true;
        }
        // Without all-org admin permission, the task's disunit must be among the admin orgs before
        // the business-unit check is even reached.
        if (!adminOrgs.getHasPermOrgs().contains(collectTask.getLong("disunit"))) {
            return false;
        }
        // Access is granted only when this second layer also passes: either all-org permission or
        // the task's org in the returned set.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(collectTask.getLong("org"));
    }
}
