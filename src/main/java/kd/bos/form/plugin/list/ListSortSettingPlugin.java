/*
 * Runs a list's sort-setting form. afterCreateNewData fills the "field" combo with the entity's
 * sortable properties. It then loads stored sorts into the "entryentity" rows from one of three
 * sources: a cached setting the caller passed in, the user's saved config, or the config of the
 * scheme owner. It ends by saving a JSON snapshot of those rows. Afterwards, getSortSetting reads
 * the rows back as FieldSort values, saveSortSetting writes them to or clears them from user
 * config, and dataChanged compares the current rows with the snapshot.
 */
package kd.bos.form.plugin.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IListSortSetting;
import kd.bos.list.FieldSort;
import kd.bos.list.UserSortSettingCache;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ListSortSettingPlugin
  extends AbstractFormPlugin implements IListSortSetting
{
  private static final String SORTTYPE = "sorttype";
  private static final String FIELD = "field";
  private static final String ENTRYENTITY = "entryentity";
  private static final String BOS_FORM_BUSINESS = "bos-form-business";
  private static final String ISLOOKUP = "isLookup";
  private static final String INITIAL_SORT = "initialSort";
  private static final Log log = LogFactory.getLog(ListSortSettingPlugin.class);
  
  public void initialize()
  {
    super.initialize();
    
    
    // Both flags go into the page cache as strings during initialize, so they are already set
    // before afterCreateNewData creates any rows.
    this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
  }
  
  private String getEntityId()
  {
    // The entityId param names a form; its form config gives the entity type id that every
    // metadata lookup in this class uses.
    String entityId = (String)this.getView().getFormShowParameter().getCustomParams().get("entityId");
    return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
  }
  

  
  private boolean isCopy()
  {
    // The param is null-checked before it is cast and unboxed, so a missing isCopy counts as
    // false.
    return (this.getView().getFormShowParameter().getCustomParams().get("isCopy") != null) && ((Boolean)this.getView().getFormShowParameter().getCustomParams().get("isCopy")).booleanValue();
  }
  

  public void afterCreateNewData(EventObject e)
  {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    

    // The caller must pass multiSortFields, because isEmpty is called on it without a null check.
    Collection<String> multiSortFields = (Collection)formShowParameter.getCustomParam("multiSortFields");

    if (!multiSortFields.isEmpty()) {
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
      List<ComboItem> comboItems = new ArrayList<>(multiSortFields.size());
      Iterator<String> iterator = multiSortFields.iterator();
      
      while(iterator.hasNext()) {
        String multiSortField = (iterator.next());
        IDataEntityProperty findProperty = getDataEntityProperty(dataEntityType, multiSortField);
        // Names not found on the entity are dropped, as are picture, basedata and multi-basedata
        // properties. The combo keeps the remaining fields in the order given.
        if (findProperty != null && !(findProperty instanceof PictureProp) && !(findProperty instanceof BasedataProp) && !(findProperty instanceof MulBasedataProp))
		{
          comboItems.add(new ComboItem(findProperty.getDisplayName(), findProperty.getName()));
        }
      }
      
      ComboEdit comboEdit = (ComboEdit)this.getControl(FIELD);
      comboEdit.setComboItems(comboItems);
    }
    // A blank key means no scheme or lookup mode, and then no stored setting is loaded.
    String msfKey = this.getMSFKey(this.getSchemeId());
    
    if (StringUtils.isNotBlank(msfKey)) {
      List<FieldSort> fieldSorts = null;
      // A non-empty cached setting from the caller takes priority; user config is read only when
      // it is absent or empty.
      Object userSortSettingCacheObject = formShowParameter.getCustomParam("userSortSettingCache");
      if (userSortSettingCacheObject != null) {
        UserSortSettingCache userSortSettingCache = (UserSortSettingCache)SerializationUtils.fromJsonString(userSortSettingCacheObject.toString(), UserSortSettingCache.class);
        if ((userSortSettingCache != null) && (userSortSettingCache.getUserSortSetting() != null) && (!userSortSettingCache.getUserSortSetting().isEmpty())) {
          fieldSorts = userSortSettingCache.getUserSortSetting();
        }
      }
      

      if (fieldSorts == null) {
        long userId = RequestContext.get().getCurrUserId();
        // In copy mode the owner of the source scheme supplies the setting, not the current user.
        if (this.isCopy()) {
          FilterScheme scheme = new SchemeQuery().getScheme(this.getSchemeId());
          userId = scheme.getUserId();
        }
        String setting = UserConfigServiceHelper.getSetting(userId, msfKey);
        // If a shared scheme gives the current user no setting of their own, the owner's setting
        // is used instead.
        if ((!this.isCopy()) && (StringUtils.isBlank(setting))) {
          FilterScheme scheme = new SchemeQuery().getScheme(this.getSchemeId());
          if ((scheme != null) && (scheme.isShare())) {
            setting = UserConfigServiceHelper.getSetting(scheme.getUserId(), msfKey);
          }
        }
        if (StringUtils.isNotBlank(setting)) {
          fieldSorts = SerializationUtils.fromJsonStringToList(setting, FieldSort.class);
        }
      }
      if (fieldSorts != null) {
        int maxsize;
        // Rows without data are cleared first, so the new rows start at index 0 and line up with
        // fieldSorts.
        this.getModel().clearNoDataRow();
        // Multi-order forms always get at least three rows. One stored sort gives 3 rows with two
        // left blank; five stored sorts give 5 rows.
        if (isMultiOrder(formShowParameter)) {
          maxsize = Math.max(3, fieldSorts.size());
        } else {
          maxsize = fieldSorts.size();
        }
        this.getModel().batchCreateNewEntryRow("entryentity", maxsize);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        int i = 0;
        for (FieldSort fieldSort : fieldSorts) {
          if (i < maxsize) {
            ((DynamicObject)dynamicObjectCollection.get(i)).set("field", fieldSort.getFieldName());
            ((DynamicObject)dynamicObjectCollection.get(i)).set("sorttype", fieldSort.getSortType());
            ++i;
          }
        }
      } else if (isMultiOrder(formShowParameter)) {
        // With nothing stored, a multi-order form starts with two blank rows.
        this.getModel().batchCreateNewEntryRow("entryentity", 2);
      }
    }
    else if (isMultiOrder(formShowParameter)) {
      this.getModel().batchCreateNewEntryRow("entryentity", 2);
    }
    
    super.afterCreateNewData(e);
    // The snapshot is taken after every row is filled, so dataChanged compares against the loaded
    // state rather than an empty grid.
    this.saveInitialSortSnapshot();
  }
  
  private static boolean isMultiOrder(FormShowParameter formShowParameter) {
    return (formShowParameter.getCustomParam("isMultiOrder") != null) && ((Boolean)formShowParameter.getCustomParam("isMultiOrder")).booleanValue();
  }
  
  IDataEntityProperty getDataEntityProperty(MainEntityType dataEntityType, String multiSortField) {
    return dataEntityType.findProperty(multiSortField);
  }
  





  private String getSchemeId()
  {
    // A missing schemeId becomes "", which getMSFKey turns into an empty key.
    return this.getView().getFormShowParameter().getCustomParams().get("schemeId") != null ? this.getView().getFormShowParameter().getCustomParams().get("schemeId").toString() : "";
  }
  

  // Stores the sort setting as loaded, so dataChanged() can compare against it later
  private void saveInitialSortSnapshot()
  {
    try
    {
      // getSortSetting throws on duplicate fields. In that case no snapshot is stored, and
      // dataChanged will always report a change.
      List<FieldSort> initialSort = getSortSetting();
      this.getView().getPageCache().put(INITIAL_SORT, SerializationUtils.toJsonString(initialSort));
    } catch (Exception ex) {
      log.warn("saveInitialSortSnapshot failed, dataChanged() will conservatively return true", ex);
    }
  }
  

  /**
   * Any change to a field, a direction or the row order changes the JSON and counts as a change.
   * Rows with a blank field are skipped when serializing, so adding an empty row does not.
   */
  public boolean dataChanged()
  {
    String initialSnapshot = this.getView().getPageCache().get(INITIAL_SORT);

    // With no snapshot the loaded state is unknown, so the form reports a change.
    if (StringUtils.isBlank(initialSnapshot)) {
      return true;
    }

    try
    {
      List<FieldSort> currentSort = getSortSetting();
      String currentSnapshot = SerializationUtils.toJsonString(currentSort);
      return !initialSnapshot.equals(currentSnapshot);
    } catch (Exception ex) {
      log.warn("dataChanged() sort comparison failed, conservatively returning true", ex);
      return true;
    }
  }
  
  /**
   * Writes under the current user's id and the key for the given scheme. An empty list clears the
   * entry instead of storing an empty array.
   */
  public List<FieldSort> saveSortSetting(String schemeId) {
    List<FieldSort> multiSortFields = this.getSortSetting();
    if (!multiSortFields.isEmpty()) {
      UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), this.getMSFKey(schemeId), SerializationUtils.toJsonString(multiSortFields));
    }
    else {
      UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), this.getMSFKey(schemeId));
    }
    return multiSortFields;
  }

  /**
   * Reads rows in order and skips those with a blank field. A blank sort type defaults to ASC, and
   * any other value must be a SortType constant name. For example, rows (a, DESC), (blank), (b,
   * blank) give [a DESC, b ASC].
   */
  public List<FieldSort> getSortSetting() {
    List<FieldSort> multiSortFields = new ArrayList<>();
    List<String> fields = new ArrayList<>();
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
    DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      if (StringUtils.isNotBlank(dynamicObject.getString("field"))) {
        String field = dynamicObject.getString("field");
        if (!fields.contains(field)) {
          fields.add(field);
          String sortStr = dynamicObject.getString("sorttype");
          if (StringUtils.isNotBlank(sortStr))
          {
            multiSortFields.add(new FieldSort(field, SortType.valueOf(sortStr)));
          }
          else
          {
            multiSortFields.add(new FieldSort(field, SortType.ASC));
          }
        } else {
          // A second row with the same field stops the read with a business exception that names
          // the field's display name.
          throw new KDBizException(String.format(ResManager.loadKDString("%s字段排序重复，请删除重复字段。", "MultiSortFieldsConfigPlugin_0", "bos-form-business", new Object[0]), new Object[] { dataEntityType.findProperty(field).getDisplayName() }));
        }
      }
    }
    return multiSortFields;
  }
  
  protected boolean isLookup()
  {
    // The param is parsed from its string form, so a Boolean value and the text "true" both work.
    return this.getView().getFormShowParameter().getCustomParams().get("isLookup") == null ? false : Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParams().get("isLookup").toString());
  }
  

  protected String getMSFKey(String schemeId) {
    // The key has the form "<ListFieldsControlKey>.<schemeId>_sort"; for example, control key "k"
    // and scheme "42" give "k.42_sort". A blank scheme or lookup mode gives "".
    return (StringUtils.isBlank(schemeId)) || (this.isLookup()) ? "" : ((String)this.getView().getFormShowParameter().getCustomParam("ListFieldsControlKey")) + "." + schemeId + "_sort";
  }
}
