/*
 * Backs a debugging form for multi-language resource text: each button reads the form's route app,
 * app, resource id, isv and locale fields, runs one lookup or cache operation, and writes the
 * result, formatted as indented JSON, into a code editor. Most operations go through the nested
 * DebugResourceService. It reaches into the metadata resource provider by reflection to call
 * non-public lookup and cache-clearing methods. When a route app number is given, the service is
 * registered under a name and the call is dispatched to that app, so the operation runs against
 * that app's provider and caches rather than the local ones. The other operations query form
 * metadata and the resource service directly to find untranslated or missing resource texts.
 */
package kd.bos.form.plugin.debug;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.meta.resource.MetaLangResObject;
import kd.bos.entity.meta.resource.MetaResourcePath;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.entity.meta.resource.db.DBMetaResourceCacheManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.LocaleKeyCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ResourceDebugPlugin extends AbstractFormPlugin {
  /**
   * Shared by the plugin and the nested service, whose error branches log here before returning
   * the exception message as their result.
   */
  private final static Log log = LogFactory.getLog(ResourceDebugPlugin.class);

  /**
   * Service class name passed to the dispatch service when resource files are fetched from the
   * resource app, both in the missing-key scan and in the remote branch of
   * metaResourceService_getResource.
   */
  private static final String METADATA_RESOURCE_SERVICE_NAME =
      "kd.bos.metadata.resource.service.MetaResourceService";

  /**
   * Control keys of the form's buttons; click compares the clicked control's key against each of
   * these, so a value must match the key of a button on the form exactly.
   */
  private static final String BT_FILE = "bt_file";
  private static final String BT_FILE_CACHE = "bt_file_cache";
  private static final String BT_DB_CACHE = "bt_db_cache";

  private static final String BT_CLEAR_CACHE = "bt_clear_cache";
  private static final String BT_CLEAR_FILE_CACHE = "bt_clear_file_cache";
  private static final String BT_CLEAR_DB_CACHE = "bt_clear_db_cache";
  /**
   * Each key names the provider method that the matching click branch reaches, usually through the
   * same-named DebugResourceService method.
   */
  private static final String getReplaceString = "getreplacestring";
  private static final String getLangString = "getlangstring";
  private static final String getCustomResourceString = "getcustomresourcestring";
  private static final String getFormResObject = "getformresobject";
  private static final String handleFirstLoad = "handlefirstload";

  private static final String readLangXmlToJson = "readlangxmltojson";

  /**
   * Runs DebugResourceService.getResourceCache, which builds a cache object and reads one entry
   * from it.
   */
  private static final String ResourceCache_get = "resourcecache_get";

  /**
   * Runs DebugResourceService.metaResourceService_getResource, which reads a key from a bundle or
   * from the remote resource service.
   */
  private static final String MetaResourceService_getResource = "metaservice_getresource";

  /**
   * Lists the properties files found on the context class path for the app number, one per locale.
   */
  private static final String findResources = "findresources";

  // 检测单个资源文案
  private static final String detector = "detector";

  // 查表中文文案
  private static final String detectorForm = "detectorform";

  // 查应用下所有表的中文文案
  private static final String detectorApp = "detectorapp";

  // 查应用下每个表在资源文件中缺失的资源key
  private static final String NoFileResource = "nofileresource";

  /**
   * Reports the DB resource cache statistics and the cached state of one resource id.
   */
  private static final String GetCacheState = "getcachestate";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Every key must be registered here or its button never reaches click; the order has no
    // effect.
    this.addClickListeners(
        new String[] {BT_FILE, BT_FILE_CACHE, BT_DB_CACHE, BT_CLEAR_CACHE, BT_CLEAR_FILE_CACHE,
            BT_CLEAR_DB_CACHE, getReplaceString, getLangString, getFormResObject,
            getCustomResourceString, handleFirstLoad, readLangXmlToJson, ResourceCache_get,
            MetaResourceService_getResource, findResources, detector, detectorForm, detectorApp,
            NoFileResource, GetCacheState});
  }

  /**
   * One properties file found by findResources: the bundle base name, the locale from its suffix
   * and the URL it was loaded from.
   */
  static class ResourceInfo {
    String baseName;
    Locale locale;
    URL url;

    ResourceInfo(String baseName, Locale locale, URL url) {
      this.baseName = baseName;
      this.locale = locale;
      this.url = url;
    }

    @Override
    public String toString() {
      // The root locale has an empty string form, so it prints as "default", e.g. "default -
      // /x/resources/bos.properties".
      String localeStr = locale.toString();
      return (localeStr.isEmpty() ? "default" : localeStr) + " - " + url.getFile();
    }
  }

  @Override
  public void click(EventObject evt) {
    // Reads every input up front; all five fields except the route app number are required for
    // every button, even ones that ignore some of them.
    Control control = (Control) evt.getSource();
    String routeAppNumber = (String) this.getModel().getValue("routeappnumber");
    String appNumber = (String) this.getModel().getValue("appnumber");
    String resId = (String) this.getModel().getValue("resid");
    String isv = (String) this.getModel().getValue("isv");
    String localeId = (String) this.getModel().getValue("localeid");
    String ret = "";

    CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
    if (StringUtils.isBlank(appNumber)) {
      getView().showMessage("appNumber is null");
      return;
    }
    if (StringUtils.isBlank(resId)) {
      getView().showMessage("resId is null");
      return;
    }
    if (StringUtils.isBlank(isv)) {
      getView().showMessage("isv is null");
      return;
    }
    if (StringUtils.isBlank(localeId)) {
      getView().showMessage("localeid is null");
      return;
    }

    // A two-letter id is lowercased, e.g. "EN" becomes "en"; longer ids such as "zh_CN" keep their
    // case, since lowercasing would also change the country part.
    localeId = localeId.trim();
    if (localeId.length() == 2) {
      localeId = localeId.toLowerCase(Locale.ENGLISH);
    }
    boolean isInvoke = false;
    // A non-blank route app number registers the nested class under the name
    // "DebugResourceService" and switches each branch to a dispatched call on that app; otherwise
    // a local instance is used and runs in this process.
    if (StringUtils.isNotBlank(routeAppNumber)) {
      ServiceFactory.putService("DebugResourceService",
          "kd.bos.form.plugin.debug.ResourceDebugPlugin$DebugResourceService");
      isInvoke = true;
    }
    try {
      // 根据资源key获取文件中的文案
      if (BT_FILE.equals(control.getKey())) {
        if (isInvoke) {
          // Dispatched arguments are passed by position, so their order must match the target
          // method's parameter list.
          ret = (String) DispatchServiceHelper.invokeBOSService(routeAppNumber,
              "DebugResourceService", "getResource", new Object[] {appNumber, resId, localeId});
        } else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getResource(appNumber, resId, localeId);
        }
        // 根据资源key获取资源文案
      } else if (BT_FILE_CACHE.equals(control.getKey())) {
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber,
                  "DebugResourceService", "getResourceString",
                  new Object[] {appNumber, resId, isv, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getResourceString(appNumber, resId, isv, localeId);
        }
        // 从db中获取资源，这个不太方便，因为涉及反序列化
      } else if (BT_DB_CACHE.equals(control.getKey())) {

      } else if (BT_CLEAR_CACHE.equals(control.getKey())) {
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper
                  .invokeBOSService(routeAppNumber, "DebugResourceService", "clearResourceCache",
                      new Object[] {appNumber, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.clearResourceCache(appNumber, localeId);
        }
      } else if (BT_CLEAR_FILE_CACHE.equals(control.getKey())) {
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper
                  .invokeBOSService(routeAppNumber, "DebugResourceService", "clearFileCache",
                      new Object[] {appNumber, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.clearFileCache(appNumber, localeId);
        }
      } else if (BT_CLEAR_DB_CACHE.equals(control.getKey())) {
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber, "DebugResourceService",
                  "clearDBCache", new Object[] {appNumber});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.clearDBCache(appNumber);
        }
      } else if (getReplaceString.equals(control.getKey())) {
        // The form clear id is the text before the first dot of the resource id, e.g.
        // "abc_1_.name" gives "abc_1_"; a resId with no dot makes substring throw, and the catch
        // below shows that message.
        String formClearId = resId.substring(0, resId.indexOf("."));
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper
                  .invokeBOSService(routeAppNumber, "DebugResourceService", "getReplaceString",
                      new Object[] {appNumber, formClearId, resId, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getReplaceString(appNumber, formClearId, resId, localeId);
        }
      } else if (getLangString.equals(control.getKey())) {
        String formClearId = resId.substring(0, resId.indexOf("."));
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber, "DebugResourceService",
                  "getLangString", new Object[] {appNumber, formClearId, resId, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getLangString(appNumber, formClearId, resId, localeId);
        }
      } else if (getFormResObject.equals(control.getKey())) {
        String formClearId = resId.substring(0, resId.indexOf("."));
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber, "DebugResourceService",
                  "getFormResObject", new Object[] {appNumber, formClearId, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getFormResObject(appNumber, formClearId, localeId);
        }
      } else if (getCustomResourceString.equals(control.getKey())) {
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber, "DebugResourceService",
                  "getCustomResourceString", new Object[] {appNumber, resId, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getCustomResourceString(appNumber, resId, localeId);
        }
      } else if (handleFirstLoad.equals(control.getKey())) {
        String formClearId = resId.substring(0, resId.indexOf("."));
        if (isInvoke)
          ret =
              (String) DispatchServiceHelper.invokeBOSService(routeAppNumber, "DebugResourceService",
                  "handleFirstLoad", new Object[] {appNumber, formClearId, localeId});
        else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.handleFirstLoad(appNumber, formClearId, localeId);
        }
      } else if (readLangXmlToJson.equals(control.getKey())) {
        // Loads the converter class by name and calls its non-public constructor and method, so a
        // change to their signatures shows up only at run time as an exception message.
        Class<?> resourceService = Class.forName("kd.bos.metadata.lang.LangXmlToJson");
        Constructor<?> constructor = resourceService.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method method = resourceService.getDeclaredMethod("readLangXmlToJson", String.class, String.class, String.class);
        method.setAccessible(true);
        String formClearId = resId.substring(0, resId.indexOf('.'));
        // The clear id encodes characters of the form id, so it is restored before the call; see
        // getRestoreId.
        String formId = getRestoreId(formClearId);
        Map<String, List<MetaLangResObject>> invoke = (Map<String, List<MetaLangResObject>>) method
                .invoke(constructor.newInstance(),
                        appNumber, formId, localeId);
        // Each map entry becomes a key of one object, holding an array of {"type":"xml","data":...}
        // items; data is appended as raw text, so the output is only as well formed as that text.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Entry<String, List<MetaLangResObject>> entry : invoke.entrySet()) {
          if (sb.length() > 1) {
            sb.append(",");
          }
          sb.append("\"").append(entry.getKey()).append("\":").append("[");
          for (MetaLangResObject metaLangResObject : entry.getValue()) {
            if (sb.charAt(sb.length() - 1) != '[') {
              sb.append(",");
            }
            sb.append("{");
            sb.append("\"").append("type").append("\":").append("\"").append("xml")
                    .append("\",");
            sb.append("\"").append("data").append("\":").append(metaLangResObject.getData());
            sb.append("}");
          }
          sb.append("]");
        }
        sb.append("}");
        ret = sb.toString();
      } else if (ResourceCache_get.equals(control.getKey())) {
        if (isInvoke) {
          ret = (String) DispatchServiceHelper.invokeBOSService(routeAppNumber,
              "DebugResourceService", "getResourceCache",
              new Object[] {isv, appNumber, resId, localeId});
        } else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getResourceCache(isv, appNumber, resId, localeId);
        }
      } else if (MetaResourceService_getResource.equals(control.getKey())) {
        if (isInvoke) {
          ret = (String) DispatchServiceHelper.invokeBOSService(routeAppNumber,
              "DebugResourceService", "metaResourceService_getResource",
              new Object[] {appNumber, resId, isv, localeId});
        } else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.metaResourceService_getResource(appNumber, resId, isv,
              localeId);
        }
      } else if (findResources.equals(control.getKey())) {
        // appNumber is used as the bundle base name here; only the first file found per locale is
        // kept, because the same name can be on the class path more than once.
        List<ResourceInfo> resourceInfos = findResources(appNumber);
        Map<String, Map<String, String>> resourceNodes = new HashMap<>(1);
        Map<String, String> localeNodes = new HashMap<>(10);
        resourceNodes.put(appNumber, localeNodes);
        for (ResourceInfo resourceInfo : resourceInfos) {
          String localeKey = resourceInfo.locale.toString();
          if (localeKey.isEmpty()) {
            localeKey = "default";
          }
          if (!localeNodes.containsKey(localeKey)) {
            localeNodes.put(localeKey, resourceInfo.toString());
          }
        }
        ret = SerializationUtils.toJsonString(resourceNodes);
      } else if (detector.equals(control.getKey())) {
        // Runs the factory's detector for one resource id and shows the returned map as JSON; this
        // branch never dispatches, and routeAppNumber is handed to the detector as a plain
        // argument.
        Map<String, Object> retMap = MetadataResourceFactory.resourceDetector(routeAppNumber, appNumber,
                resId, localeId, isv);
        ret = SerializationUtils.toJsonString(retMap);
      } else if (detectorForm.equals(control.getKey())) {
        String formClearId = resId.substring(0, resId.indexOf('.'));
        String formId = getRestoreId(formClearId);
        List<Map<String, Object>> retList = getFormAllZhRes(routeAppNumber,
                appNumber, isv, localeId, formId);
        ret = SerializationUtils.toJsonString(retList);
      } else if (detectorApp.equals(control.getKey())) {
        // Runs the per-form scan for every form of the app, keyed by form id, so its cost grows
        // with the number of forms and localized items.
        List<String> formList = getFormList(appNumber);
        Map<String, Object> retMap = new HashMap<>(16);
        for (String formId : formList) {
          retMap.put(formId, getFormAllZhRes(routeAppNumber,
                  appNumber, isv, localeId, formId));
        }
        ret = SerializationUtils.toJsonString(retMap);
      }else if(NoFileResource.equals(control.getKey())) {
        Map<String, Object> noResourcesMap = queryNoResourceFormResId(appNumber, isv, localeId);
        ret = SerializationUtils.toJsonString(noResourcesMap);
      }else if(GetCacheState.equals(control.getKey())) {
        if (isInvoke) {
          ret = (String) DispatchServiceHelper.invokeBOSService(routeAppNumber,
                  "DebugResourceService", "getCacheState",
                  new Object[] {appNumber, resId, localeId});
        } else {
          DebugResourceService debugResourceService = new DebugResourceService();
          ret = debugResourceService.getCacheState(appNumber, resId, localeId);
        }
      }
    } catch (Exception e) {
      // Any failure in a branch, including reflection errors and an InvocationTargetException
      // wrapping the target's own error, ends up as the message shown in the editor.
      log.error(control.getKey() + " error:", e);
      ret = e.getMessage();
    }

    // The limit is checked on the raw text, but the formatted text is never shorter, so the
    // substring of 5,000,000 characters of the formatted text cannot go out of range.
    if (ret != null && ret.length() > 5000000) {
      codeEdit.setText("The content is truncated ..." + System.lineSeparator()
          + JsonFormat(ret).substring(0, 5000000) + "...");
    } else {
      codeEdit.setText(JsonFormat(ret));
    }
  }

  /**
   * Maps each form id of the app to the set of its localized resource ids that have no entry in
   * the isv's resource file for the locale. If the resource service returns nothing, the map holds
   * one "app-<appNumber>" marker instead.
   */
  private Map<String, Object> queryNoResourceFormResId(String appNumber, String isv, String localeId) {
    // 查询所有表的字段结果集
    List<String> formList = getFormList(appNumber);
    Map<String, Object> retMap = new HashMap<>(16);
    Map<String, Map<String, Object>> resIdMap = new HashMap<>(16);
    for (String formId : formList) {
      // Collects resource id to localized value for every non-null LocaleString of the form; only
      // the keys are used later, for the comparison with the file contents.
      Map<String, Object> resFormMap = new HashMap<>(16);
      resIdMap.put(formId, resFormMap);
      AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
      LocaleKeyCollection<LocaleString> localeCollection = metadata.getLocaleResItems();
      for (Entry<String, LocaleString> entry : localeCollection.entrySet()) {
        LocaleString value = entry.getValue();
        if (value != null) {
          String resId = value.getResourceId();
          resFormMap.put(resId, value.get(localeId));
        }
      }
    }

    // 远程调用文件中查
    String serviceAppId = ServiceLookup.getServiceAppId("bos-res");
    // Asks the resource app's MetaResourceService for the app's file resources in this locale,
    // limited to the one isv; the result is keyed by isv and then by resource id.
    DispatchService service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
    List<String> isvIds = new ArrayList<>();
    isvIds.add(isv);
    Object[] params1 = new Object[] {appNumber, Lang.from(localeId).getLocale(), isvIds};
    Map<String, Map<String, String>> localeMap = (Map<String, Map<String, String>>) service
        .invoke(METADATA_RESOURCE_SERVICE_NAME, "MetaResourceService", "getResource", params1);
    if (!localeMap.isEmpty()) {
      Map<String, String> isvMap = localeMap.get(isv);
      for (Entry<String, Map<String, Object>> entry : resIdMap.entrySet()) {
        String formId = entry.getKey();
        Set<String> resFormSet = new HashSet<>(16);
        retMap.put(formId, resFormSet);
        for (Entry<String, Object> resEntry : entry.getValue().entrySet()) {
          String resId = resEntry.getKey();
          // A resource id counts as missing only when the file map has no value for it; a form
          // whose ids are all present still appears, with an empty set.
          String value = isvMap.get(resId);
          if (value == null) {
            resFormSet.add(resId);
          }
        }
      }
    } else {
      // Marks that the service returned an empty map, so no form could be checked.
      retMap.put("app-" + appNumber, "resource-file is null.");
    }







    return retMap;
  }

  /**
   * Returns one detector result for each localized item of the form whose text in the requested
   * locale contains a CJK ideograph. It returns an empty list when the requested locale is zh_CN
   * itself, since Chinese text is expected there.
   */
  private List<Map<String, Object>> getFormAllZhRes(String routeAppNumber,
          String appNumber, String isv, String localeId, String formId) {
    List<Map<String, Object>> retList = new ArrayList<>(16);
    AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);
    LocaleKeyCollection<LocaleString> localeCollection = metadata.getLocaleResItems();
    for (Entry<String, LocaleString> entry : localeCollection.entrySet()) {
      LocaleString value = entry.getValue();
      if (value != null) {
        String resId = value.getResourceId();
        if (!"zh_CN".equals(localeId)) {
          // 非中文检测简体中文
          String localeVal = (String) value.get(localeId);
          if (localeVal != null) {
            // The range U+4E00 to U+9FFF is the CJK Unified Ideographs block, so one such
            // character anywhere in the value flags the item; the pattern is compiled again for
            // every value.
            boolean isZh = Pattern.compile("[\\u4e00-\\u9fff]").matcher(localeVal).find();
            if (isZh) {
              retList.add(MetadataResourceFactory.resourceDetector(routeAppNumber,
                      appNumber, resId, localeId, isv));
            }
          }
        }
      }
    }
    return retList;
  }

  // 还原编码后的表单ID
  private static String getRestoreId(String id) {
    // The order matters: "_2_" and "_1_" must be replaced before single underscores, e.g.
    // "a_2_b_1_c_" becomes "a/b+c=", while replacing "_" first would break both two-character
    // codes.
    return id.replace("_2_", "/").replace("_1_", "+").replace("_", "=");
  }

  // 按括号层级缩进格式化JSON文本，以"::"开头的文本原样返回
  private static String JsonFormat(String s) {
    // Blank input, including null when a branch produced no result, shows as an empty editor.
    if (StringUtils.isBlank(s)) {
      return "";
    }
    if (s.startsWith("::")) {
      return s;
    }
    // Quotes are not tracked, so commas and brackets inside string values also break lines.
    // Example: {"a":1} becomes "{", newline, tab, "a":1, newline, "}"; the tab is added when the
    // next character follows a newline while the level is above zero.
    int level = 0;
    StringBuilder formatted = new StringBuilder();
    for (int index = 0; index < s.length(); index++) {
      char c = s.charAt(index);
      if (level > 0 && formatted.charAt(formatted.length() - 1) == '\n') {
        formatted.append(getLevelStr(level));
      }
      switch (c) {
        case ',':
          formatted.append(c).append("\n");
          break;
        case '[':
        case '{':
          formatted.append(c).append("\n");
          level++;
          break;
        case ']':
        case '}':
          // A closing bracket goes on its own line at the outer level; input with more closers
          // than openers drives level negative, which getLevelStr treats as no indent.
          formatted.append("\n");
          level--;
          formatted.append(getLevelStr(level));
          formatted.append(c);
          break;
        default:
          formatted.append(c);
          break;
      }
    }
    return formatted.toString();
  }

  /**
   * Returns one tab per level and an empty string for zero or negative levels.
   */
  private static String getLevelStr(int level) {
    StringBuilder indent = new StringBuilder();
    for (int i = 0; i < level; i++) {
      indent.append("\t");
    }
    return indent.toString();
  }

  /**
   * Searches the context class loader for base-name files: dots in the base name become path
   * separators under "resources/". For example, base "bos.x" with locale zh_CN gives
   * "resources/bos/x_zh_CN.properties". Every match on the class path is returned, so the same
   * locale can appear several times.
   */
  private List<ResourceInfo> findResources(String baseName) throws IOException {
    List<ResourceInfo> resources = new ArrayList<>();
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    String resourcePath = "resources/" + baseName.replace('.', '/');

    // 查找默认资源
    Enumeration<URL> urls = classLoader.getResources(resourcePath + ".properties");
    while (urls.hasMoreElements()) {
      URL url = urls.nextElement();
      resources.add(new ResourceInfo(baseName, new Locale(""), url));
    }

    // 查找所有可用的locale资源
    Locale[] availableLocales = Locale.getAvailableLocales();
    for (Locale locale : availableLocales) {
      String localeSuffix = locale.toString();
      String resourceName =
          resourcePath + (localeSuffix.isEmpty() ? "" : "_" + localeSuffix) + ".properties";
      Enumeration<URL> localizedUrls = classLoader.getResources(resourceName);
      while (localizedUrls.hasMoreElements()) {
        URL url = localizedUrls.nextElement();
        resources.add(new ResourceInfo(baseName, locale, url));
      }
    }

    return resources;
  }

  /**
   * Returns the ids of all forms whose business app has the given number, read from the metadata
   * database; an unknown number gives an empty list.
   */
  private List<String> getFormList(String appNumber) {
    List<String> formList = new ArrayList<>(16);
    SqlBuilder entitySqlBuilder = new SqlBuilder();
    entitySqlBuilder.append(
        "select A.FID from T_META_FORMDESIGN A inner join T_META_BIZAPP C on A.FBIZAPPID = C.FID where ",
        new Object[0]);
    // The app number is passed as a bound parameter rather than joined into the SQL text.
    entitySqlBuilder.append("C.FNUMBER = ? ", new Object[] {appNumber});
    DB.query(DBRoute.meta, entitySqlBuilder, rs -> {
      while (rs.next()) {
        formList.add(rs.getString(1));
      }
      return null;
    });
    return formList;
  }

  /**
   * Runs the resource operations inside whichever app the plugin routed to. Most methods look up a
   * non-public method on the direct superclass of the runtime provider class and invoke it on a
   * provider fetched again for each use. Methods that catch return the exception message as their
   * result; the others let reflection errors reach the caller.
   */
  public static class DebugResourceService {
    private final static DebugResourceService metaResource = new DebugResourceService();

    /**
     * Returns the one static instance whatever name is passed.
     */
    public static DebugResourceService getService(String servicename) {
      return metaResource;
    }

    private IMetadataResourceProvider getResProvider() {
      return MetadataResourceFactory.getResourceProvider();
    }

    public String clearResourceCache(String baseName, String localeId) {
      String ret = "clear resource cache success(clear bundle cache, reload DB cache).";
      try {
        // getDeclaredMethod on the superclass finds only methods declared in that exact class, so
        // a provider whose hierarchy changes depth fails here with NoSuchMethodException, which is
        // returned as the message.
        Method method = getResProvider().getClass().getSuperclass()
            .getDeclaredMethod("clearResourceCache", String.class, Locale.class);
        method.setAccessible(true);
        // The locale id is converted through Lang to a Locale before the call; the same conversion
        // is used by every method below that takes a Locale.
        method.invoke(getResProvider(), baseName, Lang.from(localeId).getLocale());
      } catch (Exception e) {
        log.error("clearResourceCache error:", e);
        ret = e.getMessage();
      }
      return ret;
    }

    public String clearFileCache(String baseName, String localeId) {
      String ret = "clear file cache success.";
      try {
        Method method = getResProvider().getClass().getSuperclass()
            .getDeclaredMethod("clearResBundleCache", String.class, Locale.class);
        method.setAccessible(true);
        method.invoke(getResProvider(), baseName, Lang.from(localeId).getLocale());
      } catch (Exception e) {
        log.error("clearFileCache error:", e);
        ret = e.getMessage();
      }
      return ret;
    }

    public String clearDBCache(String appNumber) {
      String ret = "clear DB cache success.";
      try {
        Method method = getResProvider().getClass().getSuperclass()
            .getDeclaredMethod("clearResDBCache", String.class);
        method.setAccessible(true);
        method.invoke(getResProvider(), appNumber);
      } catch (Exception e) {
        log.error("clearDBCache error:", e);
        ret = e.getMessage();
      }
      return ret;
    }

    public String getResource(String appNumber, String resId, String localeId) {
      try {
        // Goes through the public provider interface, so unlike its neighbours it needs no
        // reflection.
        return getResProvider().getString(appNumber, resId, Lang.from(localeId).getLocale());
      } catch (Exception e) {
        log.error("getResource error:", e);
        return e.getMessage();
      }
    }

    public String getResourceString(String appNumber, String resId, String isv, String localeId) {
      String ret = "getResourceString success.";
      try {
        // Unlike the other methods, this one looks on the provider's own runtime class, not its
        // superclass; the invoke passes isv first, matching the target's parameter order, not this
        // method's.
        Method method = getResProvider().getClass().getDeclaredMethod("getResourceString",
            String.class, String.class, String.class, Locale.class);
        method.setAccessible(true);
        ret = (String) method.invoke(getResProvider(), isv, appNumber, resId,
            Lang.from(localeId).getLocale());
      } catch (Exception e) {
        log.error("getResourceString error:", e);
        ret = e.getMessage();
      }
      return ret;
    }

    public String getReplaceString(String appNumber, String formClearId, String resId,
        String localeId)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
      Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod(
          "getReplaceString", String.class, String.class, String.class, Locale.class);
      method.setAccessible(true);
      return (String) method.invoke(getResProvider(), appNumber, formClearId, resId,
          Lang.from(localeId).getLocale());
    }

    public String getLangString(String appNumber, String formClearId, String resId,
        String localeId)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
      String methodName = "getLangString";
      // The DB cache manager is on unless the system property is set to something other than
      // "true", so getLangString2 is the default choice.
      if (enabledDBCacheManager()) {
        methodName = "getLangString2";
      }
      Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod(methodName,
          String.class, String.class, String.class, Locale.class);
      method.setAccessible(true);
      return (String) method.invoke(getResProvider(), appNumber, formClearId, resId,
          Lang.from(localeId).getLocale());
    }

    public String getFormResObject(String appNumber, String formClearId, String localeId)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
        NoSuchFieldException {
      if (enabledDBCacheManager()) {
        // 从db中获取
        Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod(
            "getMetaLangPath", String.class, String.class);
        method.setAccessible(true);
        // In DB cache mode the result is the resource path of the form, e.g.
        // "app1:formA,k1:v1,k2:v2", with one item1:item2 pair for each entry in its path list.
        MetaResourcePath metaLangPath = (MetaResourcePath) method.invoke(getResProvider(), appNumber, formClearId);
        StringBuilder sb = new StringBuilder();
        sb.append(metaLangPath.getAppNumber()).append(":").append(metaLangPath.getFormId());
        for (Tuple<String, String> resPath : metaLangPath.getResPathList()) {
          sb.append(",").append(resPath.item1).append(":").append(resPath.item2);
        }
        return sb.toString();
      }
      String ret = "getFormResObject success.";
      Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod("getFormResObject",
              String.class, String.class, String.class);
      method.setAccessible(true);
      Object formResObject = method.invoke(getResProvider(), appNumber, formClearId,
          localeId);

      if (formResObject != null) {
        // Reads a private list field of the returned object and prints one clear id per line; if
        // the list is null the success message is returned unchanged.
        Field inheritClearIdSorted = formResObject.getClass().getDeclaredField("inheritClearIdSorted");
        inheritClearIdSorted.setAccessible(true);
        List<String> list = (List<String>) inheritClearIdSorted.get(formResObject);
        if (list != null) {
          StringBuilder sb = new StringBuilder();
          for (String str : list) {
            sb.append(str).append(System.lineSeparator());
          }
          ret = sb.toString();
        }
      }else {
        ret = "null";
      }
      return ret;
    }

    public String getCustomResourceString(String appNumber, String resId, String localeId)
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
      // The DB variant needs the restored form id, derived from the part of resId before the first
      // dot; the file variant takes only the app number and resId.
      if (enabledDBCacheManager()) {
        // 从db中获取
        String formClearId = resId.substring(0, resId.indexOf("."));
        String formId = getRestoreId(formClearId);
        Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod(
            "getCustomResourceString2", String.class, String.class, String.class, Locale.class);
        method.setAccessible(true);
        return (String) method.invoke(getResProvider(), appNumber, formId, resId,
            Lang.from(localeId).getLocale());
      }
      Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod("getCustomResourceString",
              String.class, String.class, Locale.class);
      method.setAccessible(true);
      return (String) method.invoke(getResProvider(), appNumber, resId,
          Lang.from(localeId).getLocale());
    }

    public String handleFirstLoad(String appNumber, String formClearId, String localeId) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
      if(enabledDBCacheManager()) {
        // In DB cache mode the first-load step is not run; only this guidance text is returned.
        return "Please call getCustomResourceString. If the JSON does not exist, the XML data will be automatically loaded according to the production environment settings ('Kingdee' DB resources are not loaded in the production environment).";
      }
      String ret = "handleFirstLoad success.";
      Method method = getResProvider().getClass().getSuperclass().getDeclaredMethod("getFormResObject",
              String.class, String.class, String.class);
      method.setAccessible(true);
      Object formResObject = method.invoke(getResProvider(), appNumber, formClearId, localeId);

      // The parameter type is the runtime class of the object just loaded, so the lookup matches
      // the target's declared type only if that class is exactly it.
      Method method2 = getResProvider().getClass().getSuperclass().getDeclaredMethod("handleFirstLoad",
              String.class, formResObject.getClass(), String.class);
      method2.setAccessible(true);
      method2.invoke(getResProvider(), appNumber, formResObject, localeId);
      ret = "successful, please call getCustomResourceString method to view the result.";
      return ret;
    }

    /**
     * Reads the private cache manager field declared on the abstract provider class. The result is
     * the cache statistics followed by the cached state of the form's resource id, joined with no
     * separator, e.g. "stats:...cache:...".
     */
    public String getCacheState(String appNumber, String resId, String localeId){
      String ret = "";
      IMetadataResourceProvider provider = MetadataResourceFactory.getResourceProvider();
      try {
          Class<?> serviceClass = Class.forName("kd.bos.entity.meta.resource.AbstractMetadataResourceProvider");
          Field cacheField = serviceClass.getDeclaredField("dbMetaResourceCacheManager");
          cacheField.setAccessible(true);
          DBMetaResourceCacheManager cacheManager = (DBMetaResourceCacheManager) cacheField.get(provider);
          ret = "stats:"+cacheManager.getCacheStats();
          String formClearId = resId.substring(0, resId.indexOf('.'));
          String formId = getRestoreId(formClearId);
          ret += "cache:"+cacheManager.getCacheStateValue(appNumber, formId, resId, localeId);
      } catch (Exception e) {
        log.error("getResourceString error:", e);
        ret = e.getMessage();
      }
      return ret;
    }

    /**
     * Reads the system property on every call, so changing it takes effect without a restart.
     */
    private boolean enabledDBCacheManager(){
      return "true".equals(System.getProperty("kd.bos.multi_lang_resource.db_cache_manager", "true"));
    }
    /**
     * For the local provider it reads the key "<appNumber>_<localeId>.properties", e.g.
     * "bos_zh_CN.properties". The read goes through a cache object built here with 4000 and 2
     * minutes and a null loader function. Otherwise it builds a ResourceCache and reads it with
     * isv, app, locale and resource id in that order.
     */
    public String getResourceCache(String isv, String appNumber, String resId, String localeId)
        throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
        InstantiationException, IllegalAccessException {
      String ret = "getResourceCache success.";
      IMetadataResourceProvider provider = MetadataResourceFactory.getResourceProvider();
      if(provider.getClass().getSimpleName().equals("MetadataResourceLocalProvider")) {
        Class<?> resourceService = Class.forName("kd.bos.metadata.resource.service.ResFileCache");
        Constructor<?> constructor = resourceService.getDeclaredConstructor(int.class, long.class, TimeUnit.class);
        constructor.setAccessible(true);
        Object instance = constructor.newInstance(4000, 2, TimeUnit.MINUTES);
        String key = appNumber + "_" + localeId + ".properties";
        Method method = resourceService.getDeclaredMethod("get", Object.class, Function.class);
        method.setAccessible(true);
        ret = (String) method.invoke(instance, key, null);
      }else {
        Class<?> resourceService = Class.forName("kd.bos.entity.meta.resource.ResourceCache");
        Constructor<?> constructor = resourceService.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method method = resourceService.getDeclaredMethod("get", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        ret = (String) method.invoke(constructor.newInstance(), isv, appNumber, localeId, resId);
      }
      return ret;
    }

    public String metaResourceService_getResource(String appNumber, String resId, String isv, String localeId)
        throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
        IllegalAccessException, InvocationTargetException {
      String ret = "metaResourceService_getResource success.";
      IMetadataResourceProvider provider = MetadataResourceFactory.getResourceProvider();
      if(provider.getClass().getSimpleName().equals("MetadataResourceLocalProvider")) {
        Class<?> serviceClass = Class.forName("kd.bos.entity.meta.resource.MetadataResourceLocalProvider");
        // Any isv other than the literal checked below prefixes the base name, e.g. isv "abc" and
        // app "bos" give "abc_bos".
        String isvBaseName = appNumber;
        if (!"kingdee".equals(isv)) {
          isvBaseName = isv + "_" + appNumber;
        }
        Constructor<?> constructor = serviceClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method method = serviceClass.getMethod("getBundle", String.class, Locale.class);
        method.setAccessible(true);
        ResourceBundle bundle = (ResourceBundle) method.invoke(serviceClass.newInstance(),
            isvBaseName, Lang.from(localeId).getLocale());
        // ResourceBundle.getString throws MissingResourceException for an absent key, so a missing
        // resource surfaces as an exception, not as a null value.
        String value = bundle.getString(resId);
        ret = " resId:" + resId + ",value:" + value;
      }else {
        String serviceAppId = ServiceLookup.getServiceAppId("bos-res");
        DispatchService service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
        List<String> isvIds = new ArrayList<>();
        isvIds.add(isv);
        Object[] params = new Object[] {appNumber, Lang.from(localeId).getLocale(), isvIds};
        Map<String, Map<String, String>> localeMap = (Map<String, Map<String, String>>) service
            .invoke(METADATA_RESOURCE_SERVICE_NAME, "MetaResourceService", "getResource", params);
        // An empty map from the service leaves the initial success message as the result.
        if (!localeMap.isEmpty()) {
          Map<String, String> isvMap = localeMap.get(isv);
          // Reports the number of entries the isv has along with the value, which is null when the
          // key is absent.
          ret = "localeMap.get("+isv+").size="+isvMap.size()+", resId:" + resId + ",value:" + isvMap.get(resId);
        }
      }
      return ret;
    }
  }


}
