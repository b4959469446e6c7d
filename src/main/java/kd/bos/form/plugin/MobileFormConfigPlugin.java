/*
 * Builds and maintains a grid that configures which fields of a chosen bill's entity appear on a
 * mobile form, and opens a preview of the saved configuration. When the bill type (read through
 * `billtype_id`) changes or is refreshed, `listHeadFields` clears the grid and adds one locked row
 * per root-level field, then `listEntryFields` appends one row per entry-entity field. The call
 * order matters because only the first method clears the grid. Further fields are picked in the
 * modal `ide_addprop` dialog, which receives only the fields not yet in the grid and writes the
 * choice back in `closedCallBack`. Head-field rows always have their `fieldpercent`, `fontcolor`
 * and `fontsize` cells disabled.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;

public class MobileFormConfigPlugin extends AbstractBasePlugIn{
	
	/**
	 * Keys of the configuration grid and its columns, shared by the row builders, the picker
	 * payload and the callback so that map keys and model properties match.
	 */
	private static final String ENTRYENTITY="entryentity";
	private static final String ISHEADFIELD="isheadfield";
	private static final String FIELDKEY="fieldkey";
	private static final String FIELDNAME="fieldname";
	private static final String FIELDTYPE="fieldtype";
	private static final String ENTRYLOCATION="entrylocation";
	private static final String BILLTYPE_ID="billtype_id";
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		lockHeadField();
	}

	/**
	 * The row index is counted alongside the collection, so it matches grid row positions only
	 * while the model's entry order is the display order; rows whose `isheadfield` is false stay
	 * editable.
	 */
	private void lockHeadField() {
		int index = 0;
		DynamicObjectCollection entryCollections = this.getModel().getEntryEntity(ENTRYENTITY);
		for(DynamicObject dynamicObject:entryCollections){
			if(dynamicObject.getBoolean(ISHEADFIELD)){
				this.getView().setEnable(false, index, new String[]{"fieldpercent", "fontcolor", "fontsize"});
			}
			index++;
		}
	}
	@Override
	public void registerListener(EventObject e) {
		// Click on the `fieldkey` control opens the field picker; item clicks cover the toolbar
		// (preview) and the bill-type refresh item.
		this.addClickListeners("fieldkey");	
		this.addItemClickListeners("tbmain");
		this.addItemClickListeners("billtyperefesh");
	}

	public void click(EventObject evt) {
		// The picker gets the unused fields from `getFieldsLeft`, which is null when no bill type
		// is set; the chosen field arrives later in `closedCallBack` under the action id
		// `selectCallBack`.
		if("fieldkey".equals(((Control) evt.getSource()).getKey())){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("ide_addprop");
			CloseCallBack callBack = new CloseCallBack(this,
					"selectCallBack");
			showParameter.setCloseCallBack(callBack);
			showParameter.setCustomParam("fields", getFieldsLeft());
			getView().showForm(showParameter);
		}
		
		
	}
	
	public void itemClick(ItemClickEvent evt) {
		if ("preview".equals(evt.getItemKey())) {
			// The primary key of the current configuration; a value of zero or below means the
			// record has never been saved.
			Long mobileConfigId = (Long) this.getModel().getDataEntityType().getPrimaryKey()
					.getValueFast(this.getModel().getDataEntity());
			if(mobileConfigId<=0){
				this.getView().showErrorNotification(ResManager.loadKDString("单据未保存，无法预览。", "MobileFormConfigPlugin_0", "bos-form-business", new Object[0]));
				return;
			}
			// Preview is allowed only when `status` equals `C`; any other status shows an error
			// and stops.
			if(!"C".equals(this.getView().getModel().getValue("status"))){
				this.getView().showErrorNotification(ResManager.loadKDString("单据未审核，无法预览。", "MobileFormConfigPlugin_1", "bos-form-business", new Object[0]));
				return;
			}
			Map<String,Object> para = new HashMap<String,Object>();
			para.put("formId", "bos_mobilepreview");
			para.put("mobileConfigId", mobileConfigId);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCustomParam("number", "bos_mobileform");
			showParameter.setCustomParam("modelType", "MobileBillFormModel");
			showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
			showParameter.setClientParam("preview", "true");
			this.getView().showForm(showParameter);
		}else if("billtyperefesh".equals(evt.getItemKey())){
			this.listHeadFields();
			this.listEntryFields();
		}
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		   // Copies the picked field's map into the model, using the same keys `getFieldsLeft` put
		   // in it; `entrylocation` is absent for head fields, so that value is set from a null
		   // map entry. Locks are reapplied after the view update because a newly added head field
		   // needs its cells disabled.
		   if ("selectCallBack".equals(evt.getActionId())) {
			   Map<String, Object> field = (Map<String, Object>) evt.getReturnData();
	            // 根据关闭框回传的标识增加配置字段
			   if(field != null){
				   IDataModel model = this.getModel();
				   model.setValue(FIELDKEY, field.get(FIELDKEY));
				   model.setValue(FIELDNAME, field.get(FIELDNAME));
				   model.setValue(ISHEADFIELD, field.get(ISHEADFIELD));
				   model.setValue(FIELDTYPE, field.get(FIELDTYPE));
				   model.setValue(ENTRYLOCATION, field.get(ENTRYLOCATION));
				   this.getView().updateView();
				   this.lockHeadField();
			   }
		   }
	}
	
	/**
	 * Resolves the bill number to its runtime entity metadata and returns the fields that no grid
	 * row uses yet, as maps; returns null when `billtype_id` is blank.
	 */
	private Object getFieldsLeft(){
		IDataModel model = this.getModel();
		String number = (String) model.getValue(BILLTYPE_ID);
		if(StringUtils.isNotBlank(number)){
			MetadataReader reader = new MetadataReader();
			String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
					MetaCategory.Entity);
			List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
			List<String> currFields = new ArrayList<>(10);
			//获取当前增加的字段
			for(int row = model.getEntryRowCount(ENTRYENTITY) - 1;row >= 0;row--){
				currFields.add((String) model.getValue(FIELDKEY, row));
			}
			// 遍历字段,查找除了配置中包含之外的字段
			List<Map<String, Object>> leftFields = new ArrayList<>();
			for (EntityItem<?> entity : entities) {
				if(entity instanceof Field
						&& !currFields.contains(entity.getKey())){
					//表头字段
					Map<String, Object> field = new HashMap<>();
					field.put(FIELDKEY, entity.getKey());
					field.put(FIELDNAME, entity.getName());
					field.put(ISHEADFIELD, true);
					// Keeps the simple class name of the metadata item, e.g. `a.b.TextField`
					// becomes `TextField`; with no dot, `lastIndexOf` gives -1 and the whole name
					// is kept.
					field.put(FIELDTYPE, entity.getClass().getName().substring(entity.getClass().getName().lastIndexOf(".") + 1));
					leftFields.add(field);
				} else if(entity instanceof EntryEntity){
					EntryEntity entry = (EntryEntity) entity;
					for (EntityItem<?> item:entry.getItems()) {
						if(!currFields.contains(item.getKey())
								&& !(item instanceof SubEntryEntity)){
							Map<String, Object> field = new HashMap<>();
							field.put(FIELDKEY, item.getKey());
							field.put(FIELDNAME, item.getName());
							field.put(ISHEADFIELD, false);
							field.put(FIELDTYPE, item.getClass().getName().substring(item.getClass().getName().lastIndexOf(".") + 1));
							field.put(ENTRYLOCATION, entry.getKey());
							leftFields.add(field);
						}
						
					}
				} 
			}
			return leftFields;
		}
		return null;
		
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String fieldId = e.getProperty().getName();
		// Head fields must be listed first, since that call empties the grid before the entry rows
		// are appended.
		if("billtype".equals(fieldId)){
			this.listHeadFields();
			this.listEntryFields();
		}
		
	}

	/**
	 * Appends one unlocked row per direct item of each root-level entry entity, skipping
	 * sub-entries; it never clears the grid, so calling it alone would duplicate rows.
	 */
	private void listEntryFields() {
		IDataModel model = this.getModel();
		String number = (String) model.getValue(BILLTYPE_ID);
		if(StringUtils.isNotBlank(number)){
			MetadataReader reader = new MetadataReader();
			String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
					MetaCategory.Entity);
			// 分录
			for (EntityItem<?> entity : entityMetadata.getRootEntity().getItems()) {
				if(entity instanceof EntryEntity){
					EntryEntity entry = (EntryEntity) entity;
					for (EntityItem<?> item:entry.getItems()){
						if(!(item instanceof SubEntryEntity)){
							int row = model.createNewEntryRow(ENTRYENTITY);
							model.setValue(FIELDKEY, item.getKey(), row);
							model.setValue(FIELDNAME, item.getName(), row);
							model.setValue(ISHEADFIELD, false, row);
							model.setValue(FIELDTYPE, item.getClass().getName().substring(item.getClass().getName().lastIndexOf(".") + 1), row);
							model.setValue(ENTRYLOCATION, entry.getKey(), row);
						}
					}
				}
			}
		}
	}

	private void listHeadFields() {
		String number = (String) this.getModel().getValue(BILLTYPE_ID);
		if(StringUtils.isNotBlank(number)){
			MetadataReader reader = new MetadataReader();
			String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
					MetaCategory.Entity);
			// 分录下拉选项
			List<ComboItem> entries = new ArrayList<>();
			// 遍历后续每个字段
			List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
			IDataModel model = this.getModel();
			// Clearing here is what lets the two list methods rebuild rather than append to stale
			// rows.
			model.deleteEntryData(ENTRYENTITY);
			for (EntityItem<?> entity : entities) {
				if(entity instanceof Field){
					//表头字段
					int row = model.createNewEntryRow(ENTRYENTITY);
					model.setValue(FIELDKEY, entity.getKey(), row);
					model.setValue(FIELDNAME, entity.getName(), row);
					model.setValue(ISHEADFIELD, true, row);
					model.setValue(FIELDTYPE, entity.getClass().getName().substring(entity.getClass().getName().lastIndexOf(".") + 1), row);
					// The new row is locked immediately, because `lockHeadField` only runs after
					// binding and after the picker closes.
					this.getView().setEnable(false, row, new String[]{"fieldpercent", "fontcolor", "fontsize"});
				} else if(entity instanceof EntryEntity){
					EntryEntity entry = (EntryEntity) entity;
					entries.add(new ComboItem(entry.getName(), entry.getKey()));
				} 
			}
			// Each root-level entry becomes an option of `entrymarkid`, labelled by name with its
			// key as value; the first is preselected, and the combo is left empty when the bill
			// has no entries.
			ComboEdit entrySelect = this.getControl("entrymarkid");
			entrySelect.setComboItems(entries);
			if(!entries.isEmpty()){
				this.getModel().setValue("entrymarkid", entries.get(0).getValue());
			}
		}
		
	}

}
