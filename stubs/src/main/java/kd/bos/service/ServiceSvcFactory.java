// Stand-in for the host platform: the service registry of the service layer; the same registry as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {
    public static <T> T getService(Class<T> serviceClass) {
        return ServiceFactory.getService(serviceClass);
    }
}
