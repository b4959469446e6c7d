package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.DefaultDynamicFormOperate;

/** Declares plain form operations (before/after events only) on a form, as its metadata would. */
public final class FormOps {
    private FormOps() {
    }

    public static void declare(String formId, String... keys) {
        for (String key : keys) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("key", key);
            meta.put("type", key);
            FormMetadataCache.putOperation(formId, DefaultDynamicFormOperate.class, meta);
        }
    }
}
