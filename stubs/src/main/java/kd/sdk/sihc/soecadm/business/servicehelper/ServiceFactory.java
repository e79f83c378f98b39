// Stand-in for another application's service factory: one instance per service class, as the soebs one.
package kd.sdk.sihc.soecadm.business.servicehelper;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(type);
    }
}
