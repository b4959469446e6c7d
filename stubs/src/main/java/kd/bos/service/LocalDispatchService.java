// Stand-in for the host platform: dispatches in this process: the factory class (its static getService(name) or a new
// instance) runs the named public method with the given arguments.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocalDispatchService implements DispatchService {
    public Object invoke(String factoryName, String serviceName, String methodName, Object... params) {
        Object service = instance(factoryName, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + serviceName);
    }

    public static Object instance(String className, String serviceName) {
        try {
            Class<?> type = Class.forName(className);
            try {
                return type.getMethod("getService", String.class).invoke(null, serviceName);
            } catch (NoSuchMethodException e) {
                return type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
