// Stand-in for the host platform: the client config of a form to show, built from its show parameter.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class FormConfigFactory {
    public static Map<String, Object> createConfig(FormShowParameter parameter) {
        Map<String, Object> config = new HashMap<>();
        config.put("formId", parameter.getFormId());
        config.put("showType", parameter.getOpenStyle().getShowType().getValue());
        config.put("customParams", parameter.getCustomParams());
        config.put("showTitle", parameter.isShowTitle());
        config.put("showClose", parameter.isShowClose());
        config.put("watermark", true);
        return config;
    }
}
