// Stand-in for the host platform: the license service; the product's region is the setting "license.oversea" (default false).
package kd.bos.license.service;

import kd.bos.license.api.ILicenseService;

public class LicenseService implements ILicenseService {
    @Override
    public boolean isOverSeaProduct() {
        return Boolean.parseBoolean(System.getProperty("license.oversea", "false"));
    }
}
