// Stand-in for the host platform: the multi-language resource provider over plain sources: resource files on the class path ("resources/<base>_<locale>.properties", cached as bundles and as file text), each form's texts from its metadata (cached by the DB cache manager), and a custom store filled by the first load of a form's texts.
package kd.bos.entity.meta.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.entity.meta.resource.db.DBMetaResourceCacheManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.resource.service.ResFileCache;

public abstract class AbstractMetadataResourceProvider implements IMetadataResourceProvider {
    private final DBMetaResourceCacheManager dbMetaResourceCacheManager = new DBMetaResourceCacheManager();
    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> customTexts = new ConcurrentHashMap<>();

    /** The resource file's name of a base name and locale, e.g. demo_en_US.properties. */
    static String fileName(String baseName, Locale locale) {
        return baseName + "_" + locale + ".properties";
    }

    /** The base name of an isv's resources of an app: the app's own for kingdee, else isv_app. */
    public static String isvBaseName(String isv, String appNumber) {
        return "kingdee".equals(isv) ? appNumber : isv + "_" + appNumber;
    }

    /** A form's id from its clear id (the resource id's part before the first dot). */
    static String restoreId(String clearId) {
        return clearId.replace("_2_", "/").replace("_1_", "+").replace("_", "=");
    }

    /** The bundle of the base name in the locale, read from the class path once; missing files throw MissingResourceException. */
    public ResourceBundle getBundle(String baseName, Locale locale) {
        return bundles.computeIfAbsent(fileName(baseName, locale), name -> {
            String path = "resources/" + baseName.replace('.', '/');
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream in = loader.getResourceAsStream(path + "_" + locale + ".properties");
            if (in == null) {
                in = loader.getResourceAsStream(path + ".properties");
            }
            if (in == null) {
                throw new MissingResourceException("no resource file " + name, baseName, "");
            }
            try (InputStream file = in) {
                String text = new String(file.readAllBytes(), StandardCharsets.UTF_8);
                ResFileCache.put(name, text);
                return new PropertyResourceBundle(new StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    String fileString(String baseName, String resId, Locale locale) {
        try {
            ResourceBundle bundle = getBundle(baseName, locale);
            return bundle.containsKey(resId) ? bundle.getString(resId) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    Map<String, String> formTexts(String appNumber, String formId, Locale locale) {
        return dbMetaResourceCacheManager.get(appNumber, formId, locale.toString());
    }

    public String getString(String appNumber, String resId, Locale locale) {
        return fileString(appNumber, resId, locale);
    }

    private void clearResourceCache(String baseName, Locale locale) {
        clearResBundleCache(baseName, locale);
        clearResDBCache(baseName);
    }

    private void clearResBundleCache(String baseName, Locale locale) {
        bundles.remove(fileName(baseName, locale));
        ResFileCache.remove(fileName(baseName, locale));
    }

    private void clearResDBCache(String appNumber) {
        dbMetaResourceCacheManager.invalidate(appNumber);
    }

    /** The form's own text of the resource id when it has one, else the app's file text. */
    private String getReplaceString(String appNumber, String formClearId, String resId, Locale locale) {
        String text = formTexts(appNumber, restoreId(formClearId), locale).get(resId);
        return text != null ? text : fileString(appNumber, resId, locale);
    }

    private String getLangString(String appNumber, String formClearId, String resId, Locale locale) {
        FormResObject form = getFormResObject(appNumber, formClearId, locale.toString());
        return form == null ? null : form.getTexts().get(resId);
    }

    private String getLangString2(String appNumber, String formClearId, String resId, Locale locale) {
        return formTexts(appNumber, restoreId(formClearId), locale).get(resId);
    }

    private MetaResourcePath getMetaLangPath(String appNumber, String formClearId) {
        List<Tuple<String, String>> paths = new ArrayList<>();
        paths.add(new Tuple<>(appNumber, formClearId));
        return new MetaResourcePath(appNumber, restoreId(formClearId), paths);
    }

    /** The form's texts in the language read from its metadata (not cached), or null when the form has none. */
    private FormResObject getFormResObject(String appNumber, String formClearId, String localeId) {
        if (MetadataDao.readMeta(restoreId(formClearId), MetaCategory.Form) == null) {
            return null;
        }
        Map<String, String> texts = new DBMetaResourceCacheManager().get(appNumber, restoreId(formClearId), localeId);
        return new FormResObject(texts, Collections.singletonList(formClearId));
    }

    /** The first load of a form's texts: they go to the app's custom store for the language. */
    private void handleFirstLoad(String appNumber, FormResObject form, String localeId) {
        customTexts.computeIfAbsent(appNumber + "|" + localeId, k -> new ConcurrentHashMap<>()).putAll(form.getTexts());
    }

    private String getCustomResourceString(String appNumber, String resId, Locale locale) {
        Map<String, String> texts = customTexts.get(appNumber + "|" + locale);
        return texts == null ? null : texts.get(resId);
    }

    private String getCustomResourceString2(String appNumber, String formId, String resId, Locale locale) {
        return formTexts(appNumber, formId, locale).get(resId);
    }
}
