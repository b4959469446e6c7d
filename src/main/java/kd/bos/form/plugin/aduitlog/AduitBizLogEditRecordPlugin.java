/*
 * Fills the grid of a popup form with the change history of one field of one business record.
 * afterCreateNewData reads the form's custom parameters and queries up to 1000 audit log rows that
 * match the record id, the object number and the modified field. It then chooses handleHead,
 * handleEntry or handleSubEntry, based on whether an entry row id was passed and on how many
 * dot-separated segments the field key has. Each handler parses the JSON stored in
 * modifycontent_tag and finds the header, entry row or sub-entry row by its "k" key. It then calls
 * newRow for the field and for any linked time range field. newRow appends a grid row holding the
 * user, the date, the field name and the before and after display values.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 修改记录弹框
 * 
 */
public class AduitBizLogEditRecordPlugin extends AbstractFormPlugin {

	/**
	 * Keys for the new and old value inside the change JSON of each field.
	 */
	private static final String NEW_VALUE_KEY = "n";
	private static final String OLD_VALUE_KEY = "o";

	/**
	 * Grid column keys for the before and after values; newRow writes the same literals "bv" and
	 * "av" directly.
	 */
	private static final String BV = "bv";
	private static final String AV = "av";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Sorting and filtering are switched off for the value columns, and filtering for the
		// field name column, before any rows are loaded.
		EntryGrid grid = this.getView().getControl("entryentity");
		grid.setColumnProperty(BV, "sort", false);
		grid.setColumnProperty(BV, "filter", false);
		grid.setColumnProperty(AV, "sort", false);
		grid.setColumnProperty(AV, "filter", false);
		grid.setColumnProperty("fieldname", "filter", false);
		//读取参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bizObjId = formShowParameter.getCustomParam("bizObjId");
		Object fieldKeyObj = formShowParameter.getCustomParam("fieldKey");
		Object fullFieldKeyObj = formShowParameter.getCustomParam("fullFieldKey");
		Object bizObjNumberObj = formShowParameter.getCustomParam("bizObjNumber");
		Object entryPkId = formShowParameter.getCustomParam("entryPkId");
		Object parentPkId = formShowParameter.getCustomParam("parentPkId");
		// Without a record id nothing is queried and the grid stays empty.
		if (bizObjId == null) {
			return;
		}

		// If any of these three parameters is missing or is not a String, no query runs and the
		// grid stays empty.
		if ((fieldKeyObj instanceof String) && (fullFieldKeyObj instanceof String)
				&& (bizObjNumberObj instanceof String)) {
			String fullFieldKey = (String) fullFieldKeyObj;
			String fieldKey = (String) fieldKeyObj;
			String bizObjNumber = (String) bizObjNumberObj;

			QFilter qFilter = new QFilter("modifybillid", "=", String.valueOf(bizObjId));
			qFilter.and(new QFilter("bizobjnumber", "=", bizObjNumber));
			//值:",id,name,"
			if (fullFieldKey.contains(",")) {
				String[] split = fullFieldKey.split(",");
				qFilter.and(new QFilter("modifyfields", "like", "%," + split[0] + ",%")
						.or(new QFilter("modifyfields", "like", "%," + split[1] + ",%")));
			} else {
				qFilter.and(new QFilter("modifyfields", "like", "%," + fullFieldKey + ",%"));
			}

			QFilter[] filters = new QFilter[] { qFilter };
			LogORM logOrm = LogORM.create();
			String selectFields = "username,opdate,modifycontent_tag";
			// Caps the query at 1000 log rows; older or newer changes beyond that are not shown.
			int maxReadCount = 1000;
			DynamicObjectCollection cols = logOrm.query("bos_aduit_log_new", selectFields, filters,
					maxReadCount, 0);
			if (cols.isEmpty()) {
				return;
			}

			// With no entry row id the field is treated as a header field.
			if (entryPkId == null) {
				//表头
				handleHead(bizObjNumber, cols, fieldKey);
			} else {
				//分割
				String[] key = fullFieldKey.split(",");
				// The dot segments of the first key pick the level: "entry.field" gives 2 and is
				// read as an entry field, and "entry.subentry.field" gives 3 and is read as a
				// sub-entry field. Any other count adds no rows.
				String[] split = key[0].split("\\.");
				if (split.length == 2) {
					//单据体
					handleEntry(split, bizObjNumber, entryPkId, cols, fieldKey);
				} else if (split.length == 3) {
					//子单据体
					handleSubEntry(split, bizObjNumber, entryPkId, parentPkId, cols, fieldKey);
				}
			}
		}

	}

	/**
	 * 处理子单据体
	 * 
	 * @param split
	 * @param bizObjNumber
	 * @param entryPkId
	 * @param parentPkId
	 * @param cols
	 * @param fieldKey
	 */
	private void handleSubEntry(String[] split, String bizObjNumber, Object entryPkId, Object parentPkId,
			DynamicObjectCollection cols, String fieldKey) {
		// The first segment names the entry array in the change JSON and the second names the
		// sub-entry array inside each entry element.
		String entryKey = split[0];
		String subEntryKey = split[1];

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjNumber);
		// New rows are appended to this form's own "entryentity" collection, the grid set up
		// above.
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity("entryentity");
		String entryPkStr = String.valueOf(entryPkId);
		String parentPkIdStr = String.valueOf(parentPkId);

		//元数据
		IDataEntityProperty property = null;
		// Without metadata or a field key, property stays null and newRow adds nothing for the
		// field.
		if (dataEntityType != null && StringUtils.isNotEmpty(fieldKey)) {
			property = dataEntityType.findProperty(fieldKey);
		}
		IDataEntityProperty relateDateTimeRangeProp = null;
		String relateDateTimeRange = null;
		// A date-time or time field can point to a partner field that forms a range with it. The
		// partner's key and property are looked up here so that its changes are listed next to the
		// field's own changes.
		if (property instanceof DateTimeProp) {
			relateDateTimeRange = ((DateTimeProp) property).getRelateDateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		} else if (property instanceof TimeProp) {
			relateDateTimeRange = ((TimeProp) property).getRelateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		}

		for (DynamicObject col : cols) {
			String modifycontentTag = col.getString("modifycontent_tag");
			// Log rows without change JSON are skipped.
			if (StringUtils.isEmpty(modifycontentTag)) {
				continue;
			}

			JSONObject jsonObject = (JSONObject) JSONObject.parse(modifycontentTag);
			// The data version "v" is passed on so that values are formatted against the metadata
			// of that version.
			String dataVersion = jsonObject.getString("v");
			//,id,subentryentity.id,name,
			JSONArray jsonArray = jsonObject.getJSONArray(entryKey);
			if (jsonArray == null) {
				continue;
			}
			for (Object o : jsonArray) {
				JSONObject jsonObj = (JSONObject) o;
				// Only the parent entry element whose "k" equals parentPkId is searched for
				// sub-entry rows.
				if (parentPkIdStr == null || !parentPkIdStr.equals(jsonObj.getString("k"))) {
					continue;
				}
				JSONArray subJsonArray = jsonObj.getJSONArray(subEntryKey);
				if (subJsonArray == null) {
					continue;
				}

				for (Object object : subJsonArray) {
					JSONObject subJsonObj = (JSONObject) object;
					// Inside the parent, only the sub-entry element whose "k" equals entryPkId
					// supplies values.
					if (!entryPkStr.equals(subJsonObj.getString("k"))) {
						continue;
					}
					// One row for the field itself, then one for the range partner; the second
					// call adds nothing when no partner property was found.
					newRow(dataVersion, fieldKey, col, subJsonObj, currentEntryEntity, dataEntityType, property);
					newRow(dataVersion, relateDateTimeRange, col, subJsonObj, currentEntryEntity, dataEntityType,
							relateDateTimeRangeProp);
				}
			}
		}
	}

	/**
	 * 处理单据体
	 * 
	 * @param split
	 * @param bizObjNumber
	 * @param entryPkId
	 * @param cols
	 * @param fieldKey
	 */
	private void handleEntry(String[] split, String bizObjNumber, Object entryPkId, DynamicObjectCollection cols,
			String fieldKey) {
		// Only the entry key is needed here; the field key comes separately as fieldKey.
		String entryKey = split[0];

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjNumber);
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity("entryentity");
		String entryPkStr = String.valueOf(entryPkId);
		//元数据
		IDataEntityProperty property = null;
		// Same metadata lookup as for sub-entries; a null property means no rows.
		if (dataEntityType != null && StringUtils.isNotEmpty(fieldKey)) {
			property = dataEntityType.findProperty(fieldKey);
		}
		IDataEntityProperty relateDateTimeRangeProp = null;
		String relateDateTimeRange = null;
		if (property instanceof DateTimeProp) {
			relateDateTimeRange = ((DateTimeProp) property).getRelateDateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		} else if (property instanceof TimeProp) {
			relateDateTimeRange = ((TimeProp) property).getRelateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		}

		for (DynamicObject col : cols) {
			String modifycontentTag = col.getString("modifycontent_tag");
			if (StringUtils.isEmpty(modifycontentTag)) {
				continue;
			}
			JSONObject jsonObject = (JSONObject) JSONObject.parse(modifycontentTag);
			String dataVersion = jsonObject.getString("v");
			//,id,subentryentity.id,name,
			JSONArray jsonArray = jsonObject.getJSONArray(entryKey);
			if (jsonArray == null) {
				continue;
			}
			for (Object o : jsonArray) {
				JSONObject jsonObj = (JSONObject) o;
				// Only the entry element whose "k" equals the requested entry row id is used.
				if (!entryPkStr.equals(jsonObj.getString("k"))) {
					continue;
				}
				// The matched entry element is the object that holds the per-field changes.
				newRow(dataVersion, fieldKey, col, jsonObj, currentEntryEntity, dataEntityType, property);
				newRow(dataVersion, relateDateTimeRange, col, jsonObj, currentEntryEntity, dataEntityType,
						relateDateTimeRangeProp);
			}
		}
	}

	/**
	 * 处理表头
	 * 
	 * @param bizObjNumber
	 * @param cols
	 * @param fieldKey
	 */
	private void handleHead(String bizObjNumber, DynamicObjectCollection cols, String fieldKey) {
		// Same metadata and range partner lookup as for entries.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjNumber);
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity("entryentity");
		//元数据
		IDataEntityProperty property = null;
		if (dataEntityType != null && StringUtils.isNotEmpty(fieldKey)) {
			property = dataEntityType.findProperty(fieldKey);
		}
		IDataEntityProperty relateDateTimeRangeProp = null;
		String relateDateTimeRange = null;
		if (property instanceof DateTimeProp) {
			relateDateTimeRange = ((DateTimeProp) property).getRelateDateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		} else if (property instanceof TimeProp) {
			relateDateTimeRange = ((TimeProp) property).getRelateTimeRange();
			if (StringUtils.isNotEmpty(relateDateTimeRange)) {
				relateDateTimeRangeProp = dataEntityType.findProperty(relateDateTimeRange);
			}
		}

		for (DynamicObject col : cols) {
			String modifycontentTag = col.getString("modifycontent_tag");
			if (StringUtils.isEmpty(modifycontentTag)) {
				continue;
			}
			// Header fields sit at the top level of the change JSON, so the whole object is passed
			// to newRow.
			JSONObject jsonObject = (JSONObject) JSONObject.parse(modifycontentTag);
			String dataVersion = jsonObject.getString("v");

			// Adds the field row first and then the range partner row, if there is one.
			newRow(dataVersion, fieldKey, col, jsonObject, currentEntryEntity, dataEntityType, property);
			//时间段
			newRow(dataVersion, relateDateTimeRange, col, jsonObject, currentEntryEntity, dataEntityType,
					relateDateTimeRangeProp);
		}
	}

	/**
	 * 新增行
	 * 
	 * @param dataVersion
	 * @param fieldKey
	 * @param col
	 * @param jsonObject
	 * @param currentEntryEntity
	 * @param dataEntityType
	 * @param property
	 */
	private void newRow(String dataVersion, String fieldKey, DynamicObject col, JSONObject jsonObject,
			DynamicObjectCollection currentEntryEntity, MainEntityType dataEntityType, IDataEntityProperty property) {
		// A null property means no metadata match, so no row is added.
		if (property != null) {
			// The object for each field holds "o" (old value), "n" (new value) and "c" (collected
			// name); a field missing from this change adds no row.
			JSONObject v = jsonObject.getJSONObject(fieldKey);
			if (v != null) {
				// The row is added as soon as the field's object exists, so a change whose values
				// are both blank still shows user, date and name.
				DynamicObject dObj = currentEntryEntity.addNew();
				dObj.set("username", col.getString("username"));
				dObj.set("opdate", col.getDate("opdate"));

				LocaleString displayName = property.getDisplayName();
				String fieldName;
				//基础资料取不到名字获取json收集的名字
				if (displayName != null) {
					fieldName = displayName.toString();
				} else {
					fieldName = v.getString("c");
				}
				dObj.set("fieldname", fieldName);

				//显示值并使用用户格式的值
				if (StringUtils.isNotBlank(v.get(OLD_VALUE_KEY))) {

					// The old value is converted and set only when it is not blank; otherwise the
					// before column stays empty.
					Object val = getDisplayVal(v.get(OLD_VALUE_KEY), dataEntityType, property, dataVersion);
					dObj.set("bv", val);
				}

				// The new value follows the same rule for the after column.
				if (StringUtils.isNotBlank(v.get(NEW_VALUE_KEY))) {
					Object val = getDisplayVal(v.get(NEW_VALUE_KEY), dataEntityType, property, dataVersion);
					dObj.set("av", val);
				}

			}
		}
	}

	/**
	 * Passes the arguments to AduitLogCommonUtil in its own order, with the data version first.
	 */
	private Object getDisplayVal(Object val, MainEntityType dataEntityType, IDataEntityProperty property,
			String dataVersion) {
		return AduitLogCommonUtil.getDisplayVal(dataVersion, val, property, dataEntityType);
	}

}
