// Stand-in for the host platform: calls a service of an app; the services are registered by app and name, else this node's dispatch runs it (LocalDispatchService: ServiceFactory's, or the host's FormService), and a call runs the named method of the service by reflection.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.LocalDispatchService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String appId, String serviceName, Object service) {
        if (service == null) {
            SERVICES.remove(appId + "/" + serviceName);
        } else {
            SERVICES.put(appId + "/" + serviceName, service);
        }
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            return new LocalDispatchService().invoke(null, serviceName, methodName, args);
        }
        return LocalDispatchService.call(service, serviceName, methodName, args);
    }
}
