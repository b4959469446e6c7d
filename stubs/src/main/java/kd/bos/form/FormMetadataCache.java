// Stand-in for the host platform: a plain registry of form metadata that a test fills: form and list form configs, binder maps and each form's operations.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    private static final Map<String, BinderMap> BINDER_MAPS = new HashMap<>();
    private static final Map<String, Map<String, Object[]>> OPERATIONS = new HashMap<>();
    private static final Map<String, FormConfig> FORM_CONFIGS = new HashMap<>();
    private static final Map<String, FormConfig> LIST_FORM_CONFIGS = new HashMap<>();

    public static void putFormConfig(String formId, FormConfig config) {
        FORM_CONFIGS.put(formId.toLowerCase(), config);
    }

    public static void putListFormConfig(String formId, FormConfig config) {
        LIST_FORM_CONFIGS.put(formId.toLowerCase(), config);
    }

    public static FormConfig getFormConfig(String formId) {
        return findConfig(FORM_CONFIGS, formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return findConfig(LIST_FORM_CONFIGS, formId);
    }

    private static FormConfig findConfig(Map<String, FormConfig> configs, String formId) {
        FormConfig config = formId == null ? null : configs.get(formId.toLowerCase());
        if (config == null) {
            throw new IllegalArgumentException("no form config " + formId);
        }
        return config;
    }

    public static BinderMap getBinderMap(String formId) {
        return BINDER_MAPS.get(formId.toLowerCase());
    }

    public static void putBinderMap(String formId, BinderMap binderMap) {
        BINDER_MAPS.put(formId.toLowerCase(), binderMap);
    }

    /** Declares an operation of a form: its class and metadata (key, type, name, parameter...). */
    public static void putOperation(String formId, Class<?> operationClass, Map<String, Object> opMeta) {
        OPERATIONS.computeIfAbsent(formId.toLowerCase(), k -> new HashMap<>())
                .put(((String)opMeta.get("key")).toLowerCase(), new Object[] {operationClass, opMeta});
    }

    /** {class, metadata} of a form's operation, or null when the form has none of that key. */
    public static Object[] getOperation(String formId, String operationKey) {
        Map<String, Object[]> operations = formId == null ? null : OPERATIONS.get(formId.toLowerCase());
        return operations == null ? null : operations.get(operationKey.toLowerCase());
    }

    public static void clear() {
        BINDER_MAPS.clear();
        OPERATIONS.clear();
        FORM_CONFIGS.clear();
        LIST_FORM_CONFIGS.clear();
    }
}
