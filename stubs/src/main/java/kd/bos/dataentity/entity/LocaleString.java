// Stand-in for the host platform: a text per language id; the current language comes from the request context.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, String value) {
        setItem(localeId, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.putAll(map);
        }
        return text;
    }

    private String resourceId;

    /** The id of this text in the multi-language resources. */
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null ? value : get(Lang.zh_CN.name());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    /** The text of the default language (zh_CN). */
    public String getDefaultItem() {
        return get(Lang.zh_CN.name());
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    public String getLocaleValue_en() {
        return get(Lang.en_US.name());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
