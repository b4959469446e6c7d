// Stand-in for the host platform: the dispatch service of this node: runs the method of the service registered in ServiceFactory under the name (an object, or a class name), else of the factory class itself (the host's own FormService when none is), by reflection.
package kd.bos.service;

import java.lang.reflect.Method;

public class LocalDispatchService implements DispatchService {
    public Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        if (service instanceof String) {
            service = instance((String)service, serviceName);
        }
        if (service == null && factoryName != null && factoryName.contains(".")) {
            service = instance(factoryName, serviceName);
        }
        if (service == null && "FormService".equals(serviceName)) {
            service = new kd.bos.mvc.form.FormService();
        }
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName);
        }
        return call(service, serviceName, methodName, args);
    }

    /** Runs the service's public method of that name and argument count by reflection; a runtime exception it throws reaches the caller. */
    public static Object call(Object service, String serviceName, String methodName, Object... args) {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException)e.getCause();
                    }
                    throw new IllegalStateException(e);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + serviceName);
    }

    /** An instance of the service class: its static getService(name) when it has one, else a new one. */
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
