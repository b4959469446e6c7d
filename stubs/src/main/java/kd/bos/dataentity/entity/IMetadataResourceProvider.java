// Stand-in for the host platform: gives the multi-language text of a resource id.
package kd.bos.dataentity.entity;

import java.util.Locale;

public interface IMetadataResourceProvider {
    String getString(String appNumber, String resId, Locale locale);
}
