// Stand-in for the host platform: the service registry; a service not put there is the stand-in's <interface>Impl class, created once;
// the service named "PermissionService" is the stand-in's permission service.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("PermissionService", new kd.bos.permission.api.PermissionServiceImpl());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T)SERVICES.computeIfAbsent(serviceClass.getName(), name -> {
            try {
                return Class.forName(name + "Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + name, e);
            }
        });
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }

    public static void putService(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    /** Puts (or, given null, removes) the implementation of a service interface. */
    public static <T> void putService(Class<T> serviceClass, T service) {
        if (service == null) {
            SERVICES.remove(serviceClass.getName());
            return;
        }
        SERVICES.put(serviceClass.getName(), service);
    }
}
