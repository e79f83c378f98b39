// Stand-in for another application's service factory: one instance per service class.
package kd.sihc.soebs.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceFactory() {
    }

    public static synchronized <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + type.getName() + ": " + e, e);
            }
            SERVICES.put(type, service);
        }
        return type.cast(service);
    }
}
