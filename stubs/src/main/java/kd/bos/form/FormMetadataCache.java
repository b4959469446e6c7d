// Stand-in for the host platform: a plain registry of form metadata that a test fills: form and list form configs and each form's operations; control trees and binder maps are looked up, none is put.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    private static final Map<String, BinderMap> BINDER_MAPS = new HashMap<>();
    private static final Map<String, Map<String, Object[]>> OPERATIONS = new HashMap<>();
    private static final Map<String, kd.bos.form.container.FormRoot> ROOTS = new HashMap<>();
    private static final Map<String, FormConfig> FORM_CONFIGS = new HashMap<>();
    private static final Map<String, FormConfig> LIST_FORM_CONFIGS = new HashMap<>();

    /** The configuration of a form's list, or null when none was put. */
    public static FormConfig getListFormConfig(String formId) {
        return formId == null ? null : LIST_FORM_CONFIGS.get(formId.toLowerCase());
    }

    public static void putListFormConfig(String formId, FormConfig formConfig) {
        LIST_FORM_CONFIGS.put(formId.toLowerCase(), formConfig);
    }

    /** The control tree of a form, as its layout declares it. */
    public static kd.bos.form.container.FormRoot getRootControl(String formId) {
        return ROOTS.get(formId.toLowerCase());
    }

    public static FormConfig getFormConfig(String formId) {
        return formId == null ? null : FORM_CONFIGS.get(formId.toLowerCase());
    }

    public static void putFormConfig(String formId, FormConfig formConfig) {
        FORM_CONFIGS.put(formId.toLowerCase(), formConfig);
    }

    public static BinderMap getBinderMap(String formId) {
        return BINDER_MAPS.get(formId.toLowerCase());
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
        ROOTS.clear();
        FORM_CONFIGS.clear();
        LIST_FORM_CONFIGS.clear();
    }
}
