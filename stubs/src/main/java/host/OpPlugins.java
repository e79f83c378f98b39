// Host stand-in: runs the project's own operation plug-in of an operation (server side).
package host;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

final class OpPlugins {
    private OpPlugins() {
    }

    static void run(String className, String key, OperateOption option, List<DynamicObject> entities,
            OperationResult result) {
        try {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            plugin.setOption(option);
            plugin.setOperationResult(result);
            // Only beginOperationTransaction is raised here; the platform also raises other
            // plug-in events, such as onAddValidators and afterExecuteOperationTransaction.
            plugin.beginOperationTransaction(
                    new BeginOperationTransactionArgs(key, entities.toArray(new DynamicObject[0])));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + className + ": " + e, e);
        }
    }
}
