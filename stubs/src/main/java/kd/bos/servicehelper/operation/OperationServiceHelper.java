// Stand-in for the host platform's server-side operation service: runs an entity's operation
// (standard kind and the project's operation plug-in from the metadata) on the given rows.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Host.serverOperate(entityNumber, operationKey, Arrays.asList(dataEntities), option);
    }
}
