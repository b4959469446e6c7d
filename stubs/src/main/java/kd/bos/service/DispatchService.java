// Stand-in for the host platform: calls a service by factory, service name and method (a distributed call in the host).
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
