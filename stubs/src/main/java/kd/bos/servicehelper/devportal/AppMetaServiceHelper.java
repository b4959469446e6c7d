// Stand-in for the host platform: the developer (ISV) this environment develops as, from the system property "bos.developer.isv" ("" when unset).
package kd.bos.servicehelper.devportal;

public class AppMetaServiceHelper {
    public static String getDeveloperInfo() {
        return System.getProperty("bos.developer.isv", "");
    }
}
