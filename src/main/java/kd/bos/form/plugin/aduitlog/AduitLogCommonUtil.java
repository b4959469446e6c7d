/*
 * Turns raw values recorded in audit-log comparisons into readable text, based on the kind of
 * property each value belongs to. getDisplayVal is the entry point. It sends combo, boolean,
 * admin-division and multi-select base data values to their own handling, and sends single base
 * data values through getDisplayValByBaseData. All base data paths turn key strings into typed
 * keys with getPk. They then share one getDisplayValByBDProp, which loads number and name fields
 * for those keys in a single query. Any failed lookup or exception falls back to the raw value, so
 * callers always get something to show.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AduitLogCommonUtil {
    private static final Log log = LogFactory.getLog(AduitLogCommonUtil.class);

    /**
     * The four single-letter keys c, k, f and v are the only ones isIgnoreKey treats as ignorable.
     */
    private static final String KEY_C = "c";

    private static final String KEY_K = "k";

    private static final String KEY_F = "f";

    private static final String KEY_V = "v";

    // 获取比较结果对应的展示值
    static Object getDisplayVal(String  dataVersion, Object val, IDataEntityProperty property, MainEntityType dataEntityType) {
        // dataVersion不为空，表示需要进行值的展示处理
        if (StringUtils.isEmpty(dataVersion)) {
            // An empty dataVersion means no display conversion is wanted, so the stored value
            // comes back untouched.
            return val;
        }

        if (val == null) {
            return val;
        }

        // Every lookup below runs inside this one try. A non-numeric key in Long.parseLong, bad
        // JSON or a failed load is only logged as a warning, and the raw value is returned.
        try {

            if (property instanceof ComboProp) {
                // The stored combo value is mapped to its item caption. An empty caption falls
                // through to the raw value at the end.
                String displayVal = ((ComboProp) property).getItemByName(val.toString());
                if (StringUtils.isNotEmpty(displayVal)) {
                    return displayVal;
                }

            } else if (property instanceof BooleanProp) {

                // Boolean.parseBoolean gives true only for "true", ignoring case, so any other
                // text shows the localized "no" string.
                if (StringUtils.isNotEmpty(String.valueOf(val))) {
                   return Boolean.parseBoolean(String.valueOf(val)) ? ResManager.loadKDString("是", "BooleanColumnDesc_0", "bos-entity-metadata") :
                           ResManager.loadKDString("否", "BooleanColumnDesc_1", "bos-entity-metadata");

                }

            } else if (property instanceof BasedataProp) {
                String name = getDisplayValByBaseData(val, property, dataEntityType);
                if (name != null) {
                    return name;
                }

            } else if (property instanceof AdminDivisionProp) {
                // Admin division values are expected as "id:<id>". For example "id:123" gives id
                // "123", and the result reads "country/level1/level2" only when both the country
                // name and the level array are present.
                if (val.toString().startsWith("id:")) {
                    String id = val.toString().substring("id:".length());
                    if (StringUtils.isNotEmpty(id)) {
                        Map<String, Object> adminDivisionInfo = ORMUtil.getAdminDivisionInfo(id);
                        Object countryName = adminDivisionInfo.get("countryName");
                        Object adminvisionAry = adminDivisionInfo.get("adminvisionAry");
                        if (countryName != null && adminvisionAry != null) {
                            return countryName + "/" + String.join("/", (String[]) adminvisionAry);
                        }
                    }

                }

            } else if (property instanceof MulBasedataProp) {
                // If the multi-select lookup finds nothing, the raw value is returned instead of
                // null.
                if (StringUtils.isNotEmpty(String.valueOf(val))) {
                    String displayVal = getDisplayValByMulBasedata(val, (MulBasedataProp)property);
                    if (displayVal == null) {
                        return val;
                    }

                    return displayVal;
                }

            }
        }catch (Exception e) {
            log.warn(e);
        }

        return val;
    }

    // 获取多选基础资料的展示值
    private static String getDisplayValByMulBasedata(Object val, MulBasedataProp property) {
        // A value like "id:1;id:2" is split on ";". Entries without the "id:" prefix, and keys
        // whose type getPk cannot handle, are dropped.
        String[] pkStrs = String.valueOf(val).split(";");

        MulBasedataProp prop = property;
        IDataEntityType dType = prop.getDynamicCollectionItemPropertyType();
        // The referenced base data entity is taken from the "fbasedataid" property of the
        // multi-select item type.
        BasedataProp basedataProp = (BasedataProp)dType.getProperties().get("fbasedataid");
        if (basedataProp != null) {
            String entity = basedataProp.getBaseEntityId();
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            if (complexPropertyType != null && StringUtils.isNotEmpty(entity)) {
                // 获取pks
                List<Object> pks = new ArrayList<>(pkStrs.length);
                for (int i = 0; i < pkStrs.length; i++) {
                    if (pkStrs[i].startsWith("id:")) {
                        String pkString = pkStrs[i].substring("id:".length());
                        Object pk = getPk(complexPropertyType, pkString);
                        if (pk != null) {
                            pks.add(pk);
                        }
                    }

                }

                // If no key survives, null is returned, and the caller then shows the raw value.
                if (!pks.isEmpty()) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                    return getDisplayValByBDProp(entityType, pks, basedataProp);
                }
            }
        }

        return null;
    }

    // baseData类型
    private static String getDisplayValByBaseData(Object val, IDataEntityProperty property, MainEntityType dataEntityType) {

        // Multi-class base data values are JSON rather than "id:" strings, so they are checked
        // before the generic path. For example "id:1001" below becomes pkString "1001", which is
        // then typed by getPk.
        if (property instanceof ItemClassProp) {
            return getDisplayValByItemClassProp(val, property, dataEntityType);

        } else {

            if (val.toString().startsWith("id:")) {

                String pkString = val.toString().substring("id:".length());
                if (StringUtils.isNotEmpty(pkString)) {

                    BasedataProp basedataProp = (BasedataProp)property;
                    String entity = basedataProp.getBaseEntityId();
                    DynamicObjectType complexPropertyType = ((BasedataProp) property).getDynamicComplexPropertyType();
                    if (complexPropertyType != null && StringUtils.isNotEmpty(entity)) {
                        Object pk = getPk(complexPropertyType, pkString);
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                        return getDisplayValByBDProp(entityType, pk, basedataProp);
                    }

                }

            }
        }

        return null;
    }

   // 多类别基础资料属性展示值的处理
    private static String getDisplayValByItemClassProp(Object val, IDataEntityProperty property, MainEntityType dataEntityType) {
        // The value must be JSON with "id" and "typeProp". The type property named by
        // getTypePropName on the owning entity resolves typeProp to the concrete entity type, and
        // that type then types the id.
        if (StringUtils.isNotEmpty(val.toString())) {
            String typePropName = ((ItemClassProp)property).getTypePropName();
            if (StringUtils.isNotEmpty(typePropName)) {
                IDataEntityProperty typeProperty = dataEntityType.findProperty(typePropName);
                if (typeProperty instanceof ItemClassTypeProp) {
                    JSONObject jsonObject = JSON.parseObject(val.toString());
                    String id = jsonObject.getString("id");
                    String typeProp = jsonObject.getString("typeProp");
                    if (StringUtils.isNotEmpty(typeProp) && StringUtils.isNotEmpty(id)) {
                        IDataEntityType itemType = ((ItemClassTypeProp)typeProperty).getItemType(typeProp);
                        Object pk = null;
                        if (itemType != null) {
                            pk = getPk(itemType, id);
                        }

                        // Only a MainEntityType item type is looked up; any other result yields
                        // null.
                        if (itemType instanceof MainEntityType) {
                            return getDisplayValByBDProp((MainEntityType) itemType, pk, (BasedataProp) property);

                        }
                    }
                }

            }
        }



        return null;
    }

   // 通过主数据的属性获展示值，单一主键
    private static String getDisplayValByBDProp(MainEntityType entityType, Object pk, BasedataProp basedataProp) {
        // Wraps the single key in a list so both overloads share one loading routine.
        ArrayList<Object> pks = new ArrayList<>(4);
        pks.add(pk);
        return getDisplayValByBDProp(entityType, pks, basedataProp);
    }

    private static Object getPk(IDataEntityType entityType, String pkString) {
        // 获取pks
        Object pk = null;
        // A Long key is parsed, so "42" becomes 42L. A varchar key stays a string. Any other key
        // type gives null.
        if (entityType.getPrimaryKey() instanceof LongProp) {
            pk = Long.parseLong(pkString);

        }else if (entityType.getPrimaryKey() instanceof VarcharProp) {

            pk = pkString;
        }
        return pk;

    }

    // 通过主数据的属性获展示值
    private static String getDisplayValByBDProp(MainEntityType entityType, List<Object> pks, BasedataProp basedataProp) {
        // An empty key list or a null entity type gives null.
        if (!pks.isEmpty() && entityType != null) {
            BasedataEntityType dt = null;
            // When the entity type itself is not a BasedataEntityType, the number and name
            // property names come from the property's complex type.
            if (entityType instanceof BasedataEntityType) {
                dt = (BasedataEntityType)entityType;
            } else {
                dt = (BasedataEntityType)basedataProp.getComplexType();
            }

            String numberProperty = dt.getNumberProperty();
            String nameProperty = dt.getNameProperty();
            StringBuilder sb = new StringBuilder();
            // The selector lists whichever of the number and name properties exist, for example
            // "number,name", and the trailing comma is trimmed. With neither property, null is
            // returned.
            if (StringUtils.isNotEmpty(numberProperty)) {
                sb.append(numberProperty).append(",");
            }

            if (StringUtils.isNotEmpty(nameProperty)) {
                sb.append(nameProperty).append(",");
            }

            if (sb.toString().endsWith(",")) {
                sb.setLength(sb.length() - 1);
            }


            String selector = sb.toString();
            if (StringUtils.isEmpty(selector)) {
                return null;
            }

            if (entityType.getPrimaryKey() == null) {
                return null;
            }

            // All records whose primary key is in the list are loaded in one query, reading only
            // the selector fields.
            QFilter qFilter = new QFilter(entityType.getPrimaryKey().getName(), "in", pks);
            DynamicObject[] objectDynamicObjects = BusinessDataServiceHelper.load(entityType.getName(),
                    selector, new QFilter[]{qFilter});
            if (objectDynamicObjects != null && objectDynamicObjects.length > 0) {
                List<String> displayValueList = new ArrayList<>();
                for (DynamicObject dObj : objectDynamicObjects) {
                    // The binding value is read as a two-element array and shown as
                    // "first/second", for example "A01/Alpha". A bare "/" is skipped, and the
                    // records are joined with ";".
                    Object[] bindingBasedataValue = (Object[])(basedataProp.getBindingBasedataValue(dObj, basedataProp.getDisplayProp()));
                    if (bindingBasedataValue != null) {
                        String str = bindingBasedataValue[0] + "/" + bindingBasedataValue[1];
                        if (!"/".equals(str)) {
                            displayValueList.add(str);
                        }
                    }
                }

                return String.join(";", displayValueList);
            }


        }
        return null;
    }

    /**
     * Returns true only for exactly "c", "k", "f" or "v"; null gives false.
     */
    static boolean isIgnoreKey(String key) {
        return KEY_C.equals(key) || KEY_K.equals(key) || KEY_F.equals(key) || KEY_V.equals(key);

    }

}
