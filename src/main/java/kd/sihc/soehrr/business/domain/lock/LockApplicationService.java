/*
 * Finds the platform data-mutex records (bos_datamutex) that users other than the caller hold on
 * the given records for one operation. It loads each record's holder as a full bos_user object, so
 * callers can show who holds the lock.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据互斥锁：平台的数据锁（bos_datamutex：entitykey 实体，dataobjid 数据id，opkey 操作，user 持有人id）
 */
public class LockApplicationService {

    private static final HRBaseServiceHelper MUTEX_HELPER = new HRBaseServiceHelper("bos_datamutex");

    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    private LockApplicationService() {
    }

    /**
     * 其他用户持有的这些数据的该操作的锁，各带持有人 user；没有时为空数组
     */
    public static DynamicObject[] checkHasMutex(String entityNumber, List<?> ids, String opKey) {
        // Ids of any type are turned into strings before filtering dataobjid, so Long 1001 and
        // "1001" select the same record.
        List<String> dataIds = ids.stream().map(String::valueOf).collect(Collectors.toList());
        // The current user is excluded by the filter, so a lock that the caller holds never counts
        // as a conflict.
        DynamicObject[] locks = MUTEX_HELPER.query("entitykey,dataobjid,opkey,user", new QFilter[] {
            new QFilter("entitykey", QCP.equals, entityNumber), new QFilter("dataobjid", QCP.in, dataIds),
            new QFilter("opkey", QCP.equals, opKey), new QFilter("user", QCP.not_equals, RequestContext.get().getCurrUserId())});
        for (DynamicObject lock : locks) {
            Object user = lock.get("user");
            // A holder returned as a bare id is replaced in memory by the loaded bos_user, so
            // every returned lock can be read with the same user-object access.
            if (!(user instanceof DynamicObject)) {
                lock.set("user", USER_HELPER.loadSingle(user));
            }
        }
        return locks;
    }
}
