// Stand-in for the host platform: calls a method of a service registered by name in ServiceFactory (reflection).
package kd.bos.web;

import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    method.setAccessible(true);
                    // Anything the service method throws arrives wrapped twice: in
                    // InvocationTargetException, then in IllegalStateException.
                    return method.invoke(service, params);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
