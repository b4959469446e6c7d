// Stand-in for the host platform: the license service the registry hands in; the product's region is the setting "license.oversea" (default false).
package kd.bos.license.api;

public class ILicenseServiceImpl implements ILicenseService {
    @Override
    public boolean isOverSeaProduct() {
        return Boolean.parseBoolean(System.getProperty("license.oversea", "false"));
    }
}
