// Stand-in for the host platform: a piece of designer metadata, known by its id, with its multi-language texts; its layout items give the design metadata (formmeta.Items: each item's Key and Name in a language).
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public abstract class AbstractMetadata {
    private String id;
    private final LocaleKeyCollection<kd.bos.dataentity.entity.LocaleString> localeResItems = new LocaleKeyCollection<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The metadata's multi-language texts, by item key. */
    public LocaleKeyCollection<kd.bos.dataentity.entity.LocaleString> getLocaleResItems() {
        return localeResItems;
    }

    /** The layout controls of the metadata (none but in a form's). */
    protected List<ControlAp<?>> getLayoutItems() {
        return new ArrayList<>();
    }

    public Map<String, Object> buildDesignMeta(String lang) {
        List<Map<String, Object>> designItems = new ArrayList<>();
        for (ControlAp<?> item : getLayoutItems()) {
            Map<String, Object> designItem = new LinkedHashMap<>();
            designItem.put("Key", item.getKey());
            designItem.put("Name", item.getName() == null ? item.getKey() : item.getName().get(lang));
            designItems.add(designItem);
        }
        Map<String, Object> formMeta = new LinkedHashMap<>();
        formMeta.put("Items", designItems);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("formmeta", formMeta);
        return root;
    }
}
