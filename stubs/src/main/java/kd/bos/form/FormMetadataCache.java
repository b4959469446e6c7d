// Stand-in for the host platform: the runtime configurations of forms and of their lists, registered by a test or example.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, FormConfig> LISTS = new ConcurrentHashMap<>();

    public static void putFormConfig(String formId, FormConfig config) {
        FORMS.put(formId.toLowerCase(), config);
    }

    public static void putListFormConfig(String formId, FormConfig config) {
        LISTS.put(formId.toLowerCase(), config);
    }

    public static void clear() {
        FORMS.clear();
        LISTS.clear();
    }

    public static FormConfig getFormConfig(String formId) {
        return find(FORMS, formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return find(LISTS, formId);
    }

    private static FormConfig find(Map<String, FormConfig> configs, String formId) {
        FormConfig config = formId == null ? null : configs.get(formId.toLowerCase());
        if (config == null) {
            throw new IllegalArgumentException("no form config " + formId);
        }
        return config;
    }
}
