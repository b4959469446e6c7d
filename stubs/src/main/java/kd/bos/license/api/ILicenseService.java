// Stand-in for the host platform: the license service interface the project calls.
package kd.bos.license.api;

public interface ILicenseService {
    boolean isOverSeaProduct();
}
