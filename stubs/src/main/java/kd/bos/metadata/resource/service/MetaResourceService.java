// Stand-in for the host platform: the resource app's service: every file text of an app in a language, per isv.
package kd.bos.metadata.resource.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kd.bos.entity.meta.resource.AbstractMetadataResourceProvider;
import kd.bos.entity.meta.resource.MetadataResourceFactory;

public class MetaResourceService {
    /** isv -> resource id -> text, for the isvs that have a resource file of the app (empty when none has). */
    public Map<String, Map<String, String>> getResource(String appNumber, Locale locale, List<String> isvIds) {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (String isv : isvIds) {
            try {
                ResourceBundle bundle = MetadataResourceFactory.getResourceProvider()
                        .getBundle(AbstractMetadataResourceProvider.isvBaseName(isv, appNumber), locale);
                Map<String, String> texts = new HashMap<>();
                for (String key : bundle.keySet()) {
                    texts.put(key, bundle.getString(key));
                }
                result.put(isv, texts);
            } catch (MissingResourceException e) {
                // no file of this isv
            }
        }
        return result;
    }
}
