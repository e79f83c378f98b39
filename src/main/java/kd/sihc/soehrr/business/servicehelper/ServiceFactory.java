/*
 * Keeps one lazily created instance per service class in a static map, creating each instance by
 * reflection through its no-argument constructor.
 */
package kd.sihc.soehrr.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务工厂：每个服务类一个实例
 */
public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>(16);

    private ServiceFactory() {
    }

    /**
     * synchronized guards the plain HashMap, so two threads cannot create two instances of one
     * class; a class without an accessible no-argument constructor throws IllegalStateException,
     * and nothing is cached, so the next call tries again.
     */
    public static synchronized <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + serviceClass.getName() + ": " + e, e);
            }
            SERVICES.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }
}
