// Stand-in for the host platform: the service registry; a test, example or stand-in puts the implementation of each service interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T)SERVICES.get(serviceClass.getName());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }

    public static void putService(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static <T> void putService(Class<T> serviceClass, T service) {
        SERVICES.put(serviceClass.getName(), service);
    }
}
