// Stand-in for the host platform: calls a service of another app by factory, service and method name.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
