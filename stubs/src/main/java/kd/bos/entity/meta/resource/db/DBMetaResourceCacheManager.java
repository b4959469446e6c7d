// Stand-in for the host platform: caches each form's texts per language, loaded from its metadata on a miss, with hit and miss counts.
package kd.bos.entity.meta.resource.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class DBMetaResourceCacheManager {
    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();
    private long hits;
    private long misses;

    /** The form's texts in the language, by resource id (empty when the form has no metadata). */
    public Map<String, String> get(String appNumber, String formId, String localeId) {
        String key = appNumber + "|" + formId + "|" + localeId;
        Map<String, String> texts = cache.get(key);
        if (texts != null) {
            hits++;
            return texts;
        }
        misses++;
        texts = new LinkedHashMap<>();
        AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
        if (metadata != null) {
            for (LocaleString text : metadata.getLocaleResItems().values()) {
                if (text != null && text.getResourceId() != null && text.get(localeId) != null) {
                    texts.put(text.getResourceId(), text.get(localeId));
                }
            }
        }
        cache.put(key, texts);
        return texts;
    }

    /** Drops the cached forms of the app. */
    public void invalidate(String appNumber) {
        cache.keySet().removeIf(key -> key.startsWith(appNumber + "|"));
    }

    public String getCacheStats() {
        return "hits=" + hits + ";misses=" + misses + ";size=" + cache.size();
    }

    /** The cached text of the resource id, or "not cached" when the form's texts in that language are not in the cache. */
    public Object getCacheStateValue(String appNumber, String formId, String resId, String localeId) {
        Map<String, String> texts = cache.get(appNumber + "|" + formId + "|" + localeId);
        return texts == null ? "not cached" : texts.get(resId);
    }
}
