// Stand-in for the host platform: the provider of resources deployed with this process.
package kd.bos.entity.meta.resource;

import java.util.Locale;

public class MetadataResourceLocalProvider extends AbstractMetadataResourceProvider {
    public MetadataResourceLocalProvider() {
    }

    /** The isv's file text of the resource id. */
    private String getResourceString(String isv, String appNumber, String resId, Locale locale) {
        return fileString(isvBaseName(isv, appNumber), resId, locale);
    }
}
