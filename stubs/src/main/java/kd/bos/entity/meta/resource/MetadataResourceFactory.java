// Stand-in for the host platform: gives the resource provider of this process and checks where a resource's text comes from.
package kd.bos.entity.meta.resource;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class MetadataResourceFactory {
    private static final AbstractMetadataResourceProvider PROVIDER = new MetadataResourceLocalProvider();

    public static AbstractMetadataResourceProvider getResourceProvider() {
        return PROVIDER;
    }

    /** The resource id's text in the language from the isv's file and from its form, with the app it was routed to. */
    public static Map<String, Object> resourceDetector(String routeAppNumber, String appNumber, String resId, String localeId,
            String isv) {
        java.util.Locale locale = Lang.from(localeId).getLocale();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resId", resId);
        result.put("localeId", localeId);
        result.put("routeAppNumber", routeAppNumber);
        result.put("fileValue", PROVIDER.fileString(AbstractMetadataResourceProvider.isvBaseName(isv, appNumber), resId, locale));
        int dot = resId.indexOf('.');
        String formId = dot < 0 ? null : AbstractMetadataResourceProvider.restoreId(resId.substring(0, dot));
        result.put("formValue", formId == null ? null : PROVIDER.formTexts(appNumber, formId, locale).get(resId));
        return result;
    }
}
