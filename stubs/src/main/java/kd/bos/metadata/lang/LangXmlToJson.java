// Stand-in for the host platform: converts a form's language resources to JSON, one object of its texts per form.
package kd.bos.metadata.lang;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.meta.resource.MetaLangResObject;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

class LangXmlToJson {
    private LangXmlToJson() {
    }

    /** formId -> its texts in the language as JSON {resId: text}; empty when the form has no metadata. */
    private Map<String, List<MetaLangResObject>> readLangXmlToJson(String appNumber, String formId, String localeId) {
        AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
        if (metadata == null) {
            return Collections.emptyMap();
        }
        Map<String, String> texts = new LinkedHashMap<>();
        for (LocaleString text : metadata.getLocaleResItems().values()) {
            if (text != null && text.getResourceId() != null && text.get(localeId) != null) {
                texts.put(text.getResourceId(), text.get(localeId));
            }
        }
        return Collections.singletonMap(formId, Collections.singletonList(new MetaLangResObject(SerializationUtils.toJsonString(texts))));
    }
}
