// Stand-in for the host platform's service dispatcher. Only the host's own plug-in service is
// served: PluginFormService.getAnnotatedPlugin looks the class up on the class path for real.
package kd.bos.servicehelper;

import kd.bos.entity.plugin.annotation.AnnotatedPlugin;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String appId, String service, String method, Object... args) {
        if ("PluginFormService".equals(service) && "getAnnotatedPlugin".equals(method)) {
            String className = (String) args[0];
            try {
                Class.forName(className);
                return new GenericServiceResult<>(ResultCodeEnum.SUCCESS.getCode(), null, new AnnotatedPlugin(className));
            } catch (ClassNotFoundException | RuntimeException e) {
                return new GenericServiceResult<AnnotatedPlugin>(ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode(),
                        "class not found: " + className, null);
            }
        }
        throw new UnsupportedOperationException("no such host service: " + service + "." + method);
    }
}
