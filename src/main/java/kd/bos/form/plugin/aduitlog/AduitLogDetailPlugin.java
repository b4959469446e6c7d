/*
 * Shows one audit log record's modification content as a drill-down tree grid. setBillData loads
 * the record, caches the JSON content, the business entity number and the content version in the
 * page cache, and lists the changed header fields and changed entry entities. Clicking an
 * expandable row (next column ">") goes one level deeper by the depth of its dotted key: "E", then
 * "E.r", then "E.r.S", then "E.r.S.s". Each level re-parses the cached JSON and refills the same
 * treeentryentity grid, and the breadcrumb labels handled in click walk back up. The cached key
 * and status record the current level, so a change to the issame checkbox can filter the rows with
 * change or rebuild them. The statusText field is shared by every path, and entryGridBindData
 * colours the status cells on each bind.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.utils.DbTypeConverter;

/**
 * Acts as the grid's row-click and data-bind listener, both registered in initialize; form, click
 * and property events come through the AbstractFormPlugin overrides below.
 */
public class AduitLogDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {
	/**
	 * Used only to record a failed form-config lookup while loading the header caption.
	 */
	private static final Log log = LogFactory.getLog(AduitLogDetailPlugin.class);
	/**
	 * The single grid reused at every depth; each level clears it with deleteEntryData and
	 * recreates its rows.
	 */
	private static final String TREEENTRYENTITY = "treeentryentity";
	private static final String BOS_ADUIT_LOG_VIEW = "bos_aduit_log_view";
	/**
	 * Column of the loaded log record whose JSON string is parsed in setBillData and then cached
	 * under MODIFY_CONTENT.
	 */
	private static final String MODIFYCONTENT_TAG = "modifycontent_tag";
	/**
	 * Custom show parameter carrying the primary key of the log record to load.
	 */
	private static final String PKID = "pkId";
	private static final String BIZOBJ = "bizobj";
	/**
	 * Keys inside the modification JSON: c is a label, for rows "name.rowid", whose first segment
	 * is matched against entity display names and whose second is the row id; k is always skipped;
	 * f holds "+" or "-"; n and o hold the after and before values that end up in av and bv.
	 */
	private static final String FIELD_C = "c";
	private static final String FIELD_K = "k";
	private static final String FIELD_F = "f";
	private static final String FIELD_N = "n";
	private static final String FIELD_O = "o";
	/**
	 * Joins key path segments; splitting uses the regex "\\." because String.split takes a regular
	 * expression.
	 */
	private static final String POINT = ".";
	private static final String DEL = "-";
	private static final String FIELDNAME = "fieldname";

	private static final String ADUIT_LOG_DETAIL_PLUGIN_0 = "AduitLogDetailPlugin_0";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	/**
	 * Mutable status label shared by all fill methods; whatever it holds when a row is written
	 * becomes that row's status, and it starts as the "modified" label.
	 */
	private String statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0,
			BOS_FORM_BUSINESS, new Object[0]);
	/**
	 * Page-cache key of the raw JSON string; every navigation method parses it again instead of
	 * keeping a parsed object between events.
	 */
	private static final String MODIFY_CONTENT = "modifyContent";
	private static final String ADUIT_LOG_DETAIL_PLUGIN_1 = "AduitLogDetailPlugin_1";

	private static final String ADUIT_LOG_DETAIL_PLUGIN_2 = "AduitLogDetailPlugin_2";

	/**
	 * Page-cache key for the "v" value of the content, later handed to
	 * AduitLogCommonUtil.getDisplayVal so values are formatted for that content version.
	 */
	private static final String DATA_VERSION = "data_version";

	/**
	 * L1 to L4 with the matching entity and line controls form a breadcrumb; each depth shows its
	 * pair, and clicks on the labels navigate back up.
	 */
	private static final String L1 = "l1";
	private static final String L2 = "l2";
	private static final String L3 = "l3";
	private static final String L4 = "l4";
	private static final String BILL = "bill";
	private static final String ENTRYENTITY = "entryentity";
	private static final String SUBENTRYENTITY = "subentryentity";
	private static final String ENTRYENTITYLINE = "entryentityline";
	private static final String SUBENTRYENTITYLINE = "subentryentityline";
	/**
	 * Checkbox that, when true, reduces the grid to rows whose before and after values differ plus
	 * all expandable rows.
	 */
	private static final String ISSAME = "issame";
	/**
	 * Column and page-cache key holding the dotted path of a node; the number of segments decides
	 * which depth a click or rebuild handles.
	 */
	private static final String KEY_ENTRY_ROW = "key";
	private static final String STATUS = "status";
	private static final String ENTRY_LINE_STATUS = "entryLineStatus";
	private static final String TEXT = "text";
	/**
	 * Value of the next column that marks a row as expandable; change always keeps such rows and
	 * entryGridBindData shows the column only when one exists.
	 */
	private static final String SEP = ">";
	/**
	 * BV and AV are the before and after value columns filled from o and n.
	 */
	private static final String BV = "bv";
	private static final String AV = "av";

	/**
	 * Key in the JSON that the field listings skip along with f, c and k.
	 */
	private static final String KEY_WORKFLOW_INFO = "workflowinfo";

	/**
	 * Builds the header level once the model exists; every deeper level depends on the entityId
	 * and content this stores in the page cache.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		setBillData();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		// 查看是否相同
		boolean issame = (Boolean) this.getModel().getValue(ISSAME);
		// 获取现有的table
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		// Ignores clicks whose index is negative or beyond the last row.
		if (row < 0 || row >= entryEntity.size()) {
			return;
		}
		// 获取点击时单据体的下一层数据字段
		String nextFlag = entryEntity.get(row).getString("next");
		// 判断所点击的是否是单据体
		if (nextFlag != null && nextFlag.equals(SEP)) {
			// 单据体大结构显示
			// 单据体展开,构建大结构
			getView().setVisible(true, L1, ENTRYENTITY);

			Map<String, Object> text = new HashMap<>();
			String name = entryEntity.get(row).getString(FIELDNAME);
			String key = entryEntity.get(row).getString(KEY_ENTRY_ROW);
			// 设置缓存key
			getPageCache().put(KEY_ENTRY_ROW, key);
			String status = entryEntity.get(row).getString(STATUS);
			// 设置缓存status
			getPageCache().put(STATUS, status);
			// 修改标题
			text.put(TEXT, new LocaleString(name));
			// 根据点击的key的层级设置相对应的表单属性(如果是只有一级key,也就是单据体的话)
			String entityId = getPageCache().get("entityId");
			// Metadata of the logged business entity, from the entity number that setBillData
			// cached.
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
			// 单据头
			if (!key.contains(POINT)) {
				getView().setVisible(false, ISSAME);
				IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(key);
				// 判断是否为单据体
				if (currentKeyEntity instanceof EntryProp) {
					// 更新标题
					getView().updateControlMetadata(ENTRYENTITY, text);
					// 原始数据内容
					String modifyContent = getPageCache().get(MODIFY_CONTENT);
					// The linked map keeps the JSON key order, so rows appear in the order they
					// were logged.
					LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
							new TypeReference<LinkedHashMap<String, Object>>() {
							});
					Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
					// 获取修改内容中与现有key对应的修改内容
					List<JSONObject> list = new ArrayList<>();
					// 对应key的修改内容
					while (modifyContentEntrySet.hasNext()) {
						Entry<String, Object> next = modifyContentEntrySet.next();
						// 拿到点击处相对应的单据体改变的所有内容
						if (next.getKey().equals(key)) {
							list = (List<JSONObject>) next.getValue();
						}
					}
					// 获取实体名称与其字段名称对应关系
					Map<String, LocaleString> entryEntityNames = getEntryEntityNames();
					// 先清空页面
					this.getModel().deleteEntryData(TREEENTRYENTITY);
					// Rows are created only after the grid is cleared, so row i of the collection
					// lines up with list index i.
					this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
					DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
					for (int i = 0; i < list.size(); i++) {
						DynamicObject target = currentEntryEntity.get(i);
						// Status comes from each row object's f; values other than "+" or "-"
						// show as modified.
						if ("+".equals(list.get(i).get(FIELD_F))) {
							this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1,
									BOS_FORM_BUSINESS, new Object[0]);
						} else if (DEL.equals(list.get(i).get(FIELD_F))) {
							this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2,
									BOS_FORM_BUSINESS, new Object[0]);
						} else {
							this.statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0,
									BOS_FORM_BUSINESS, new Object[0]);
						}

						// For c "Name.7" under key "E", the row key becomes "E.7" and the label
						// "<localized Name>.7", so the next click lands in the two-segment branch.
						String[] split = list.get(i).getString(FIELD_C).split("\\.");
						StringBuilder localeEntityName = getEntityLocaleNames(entryEntityNames, split);

						// 获取实体名称。数据样例：时间属性.单据体
						target.set(STATUS, this.statusText);
						target.set(KEY_ENTRY_ROW, key + POINT + split[1]);
						target.set(FIELDNAME, localeEntityName + POINT + split[1]);
						// Every listed entry row is expandable into its fields.
						target.set("next", SEP);
					}
				} else {
					return;
				}

			} else if (key.split("\\.").length == 2) {
				getView().setVisible(true, ISSAME);
				// 单据体展开
				getView().setVisible(true, L2, ENTRYENTITYLINE);
				getPageCache().put(ENTRY_LINE_STATUS, status);
				// 单据体中的某一行展开
				// 更新标题
				getView().updateControlMetadata(ENTRYENTITYLINE, text);
				// 原始数据内容
				String modifyContent = getPageCache().get(MODIFY_CONTENT);
				LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
						new TypeReference<LinkedHashMap<String, Object>>() {
						});
				Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
				// 获取修改内容中与现有key对应的修改内容
				// 对应key的修改内容
				List<JSONObject> list = null;
				JSONObject modifyEntryEntityLine = new JSONObject();
				while (modifyContentEntrySet.hasNext()) {
					Entry<String, Object> next = modifyContentEntrySet.next();
					// A row object matches when the second segment of its c equals the row id and
					// its f equals the cached status label mapped back to "+" or "-"; this
					// separates an added and a deleted object that share a row id.
					if (next.getKey().equals(key.split("\\.")[0])) {
						list = (List<JSONObject>) next.getValue();
						for (JSONObject jo : list) {
							if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
								if (StringUtils.equals(getStatusFlag(status), jo.getString(FIELD_F))) {
									modifyEntryEntityLine = jo;
								}
							}
						}
					}
				}
				// If nothing matched, the empty JSONObject yields no rows and the grid stays
				// cleared.
				Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet()
						.iterator();
				// 先清空页面
				this.getModel().deleteEntryData(TREEENTRYENTITY);
				List<Map<String, Object>> list1 = new ArrayList<>();
				List<Map<String, Object>> containsSubEntryEntityList = new ArrayList<>();
				while (modifyEntryEntityLineSet.hasNext()) {
					Map<String, Object> map = new LinkedHashMap<>();
					Entry<String, Object> next = modifyEntryEntityLineSet.next();
					String entryKey = next.getKey();
					Object value = next.getValue();
					// Bookkeeping keys are not fields and are skipped.
					if (FIELD_F.equals(entryKey) || FIELD_C.equals(entryKey) || FIELD_K.equals(entryKey)
							|| KEY_WORKFLOW_INFO.equals(entryKey)) {
						continue;
					}
					// 忽略部分key,先用list存起来取出来的单据体(以单据体为判断条件)
					if (value instanceof List) {
						map.put(entryKey, value);
						containsSubEntryEntityList.add(map);
						// 其他部分可以直接找到对应翻译直接使用
					} else {
						map.put(entryKey, value);
						list1.add(map);
					}
				}
				list1.addAll(containsSubEntryEntityList);
				int size = list1.size();
				if (size > 0) {
					this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, size);
					DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
					Map<String, LocaleString> entryEntityNames = getEntryEntityNames();
					for (int i = 0; i < size; i++) {
						DynamicObject target = currentEntryEntity.get(i);
						// Each collected map holds exactly one entry, the field or sub-entry key
						// with its value.
						Map.Entry<String, Object> next = list1.get(i).entrySet().iterator().next();
						String fieldName = next.getKey();
						if (next.getValue() instanceof List) {
							List<Map<String, Object>> values = (List<Map<String, Object>>) next.getValue();
							// A sub-entry row takes its status from the f of its first row object.
							if ("+".equals(values.get(0).get(FIELD_F))) {
								this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1,
										BOS_FORM_BUSINESS, new Object[0]);
							} else if (DEL.equals(values.get(0).get(FIELD_F))) {
								this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2,
										BOS_FORM_BUSINESS, new Object[0]);
							}
							target.set(STATUS, this.statusText);
							// For clicked key "E.7" and sub-entry key "S" the row key becomes
							// "E.7.S", which the next click handles in the three-segment branch.
							target.set(KEY_ENTRY_ROW, key + POINT + next.getKey());
							// 先拼key,再取值
							String[] split = values.get(0).get(FIELD_C).toString().split("\\.");
							// 避免数组
							StringBuilder localeEntityName = getEntityLocaleNames(entryEntityNames, split);
							target.set(FIELDNAME, localeEntityName);
							target.set("next", SEP);
						} else {
							// Plain fields take the status label of the clicked row.
							Map<String, Object> valueMap = (Map<String, Object>) next.getValue();
							this.statusText = status;
							target.set(STATUS, this.statusText);
							// Uses the property's localized display name when the entity type
							// knows the field, otherwise the c stored with the value.
							String localeFieldName = getLocaleFieldName(dataEntityType, fieldName, valueMap);
							// Both branches write the same name; the before value is written only
							// when o is not blank, and the after value below only when n is not
							// blank.
							if (valueMap.get(FIELD_O) != null) {
								target.set(FIELDNAME, localeFieldName);
								if (StringUtils.isNotBlank(valueMap.get(FIELD_O))) {
									// 考虑o属性
									Object val = getDisplayVal(valueMap.get(FIELD_O), dataEntityType, fieldName);
									target.set(BV, val);
								}
							} else {
								target.set(FIELDNAME, localeFieldName);
							}
							if (StringUtils.isNotBlank(valueMap.get(FIELD_N))) {
								// 考虑n属性
								Object val = getDisplayVal(valueMap.get(FIELD_N), dataEntityType, fieldName);
								target.set(AV, val);
							}
						}

					}
				}
				// The rows were rebuilt unfiltered, so the checkbox filter is applied again.
				if (issame) {
					change();
				}

			} else if (key.split("\\.").length == 3) {
				getView().setVisible(false, ISSAME);
				// 单据体展开
				getView().setVisible(true, L3, SUBENTRYENTITY);
				// 更新标题
				getView().updateControlMetadata(SUBENTRYENTITY, text);
				// 先清空页面
				this.getModel().deleteEntryData(TREEENTRYENTITY);
				String modifyContent = getPageCache().get(MODIFY_CONTENT);
				LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
						new TypeReference<LinkedHashMap<String, Object>>() {
						});
				Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
				// 获取修改内容中与现有key对应的修改内容
				// 对应key的修改内容
				List<JSONObject> list = null;
				List subEntryEntity = new ArrayList<>();
				while (modifyContentEntrySet.hasNext()) {
					Entry<String, Object> next = modifyContentEntrySet.next();
					if (next.getKey().equals(key.split("\\.")[0])) {
						list = (List<JSONObject>) next.getValue();
						for (JSONObject jo : list) {
							if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
								// The list is taken from the key under the matched row object;
								// there is no status check here, so the last row object with that
								// id wins.
								subEntryEntity = (List) jo.get(key.split("\\.")[2]);
							}
						}
					}
				}

				Map<String, LocaleString> entryEntityNames = getEntryEntityNames();
				this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
				DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
				// From each sub-entry row only the c entry is used; it supplies the label, status
				// and key.
				for (int i = 0; i < subEntryEntity.size(); i++) {
					DynamicObject target = currentEntryEntity.get(i);
					Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, Object> next = it.next();
						String entryKey = next.getKey();
						Object value = next.getValue();
						if (FIELD_C.equals(entryKey)) {
							String[] split = value.toString().split("\\.");
							// Gives "<localized name>.<row id>" from c.
							StringBuilder localeEntityName = getEntityLocaleNamesWithSeq(entryEntityNames, split);
							// A missing or unknown f falls to the else branch and shows as
							// modified.
							this.statusText = (String) ((JSONObject) subEntryEntity.get(i)).get(FIELD_F);
							if ("+".equals(this.statusText)) {
								this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1,
										BOS_FORM_BUSINESS, new Object[0]);
							} else if (DEL.equals(this.statusText)) {
								this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2,
										BOS_FORM_BUSINESS, new Object[0]);
							} else {
								this.statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0,
										BOS_FORM_BUSINESS, new Object[0]);
							}
							target.set(STATUS, this.statusText);
							// Key "E.r.S" plus the sub row id gives "E.r.S.s", the four-segment
							// level.
							target.set(KEY_ENTRY_ROW, key + POINT + split[1]);
							target.set(FIELDNAME, localeEntityName);
							target.set("next", SEP);
						}
					}
				}

			} else if (key.split("\\.").length == 4) {
				getView().setVisible(true, ISSAME);
				// 单据体展开
				getView().setVisible(true, L4, SUBENTRYENTITYLINE);
				// 更新标题
				getView().updateControlMetadata(SUBENTRYENTITYLINE, text);
				// 先清空页面
				this.getModel().deleteEntryData(TREEENTRYENTITY);
				String modifyContent = getPageCache().get(MODIFY_CONTENT);
				LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
						new TypeReference<LinkedHashMap<String, Object>>() {
						});
				Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
				// 获取修改内容中与现有key对应的修改内容
				// 对应key的修改内容
				List<JSONObject> list = null;
				List<JSONObject> subEntryEntity = null;
				JSONObject subEntryEntityLine = new JSONObject();
				while (modifyContentEntrySet.hasNext()) {
					Entry<String, Object> next = modifyContentEntrySet.next();
					if (next.getKey().equals(key.split("\\.")[0])) {
						list = (List<JSONObject>) next.getValue();
						for (JSONObject jo : list) {
							if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
								subEntryEntity = (List<JSONObject>) jo.get(key.split("\\.")[2]);
								for (JSONObject subLine : subEntryEntity) {
									// The sub row is found by comparing its c row id with the
									// fourth key segment.
									if (subLine.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[3])) {
										subEntryEntityLine = subLine;
									}
								}
							}
						}
					}
				}
				Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet()
						.iterator();
				// Every remaining key becomes a row, each value read below as an object holding o
				// and n.
				List<Map<String, Object>> list1 = new ArrayList<>(subEntryEntityLine.size());
				while (modifySubEntryEntityLineIt.hasNext()) {
					Map<String, Object> map = new LinkedHashMap<>();
					Entry<String, Object> next = modifySubEntryEntityLineIt.next();
					String entryKey = next.getKey();
					Object value = next.getValue();
					if (FIELD_F.equals(entryKey) || FIELD_C.equals(entryKey) || FIELD_K.equals(entryKey)
							|| KEY_WORKFLOW_INFO.equals(entryKey)) {
						continue;
					}

					map.put(entryKey, value);
					list1.add(map);
				}

				this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list1.size());
				DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
				String localeFieldName;
				for (int i = 0; i < list1.size(); i++) {
					DynamicObject target = currentEntryEntity.get(i);
					Entry<String, Object> next = list1.get(i).entrySet().iterator().next();
					String fieldName = next.getKey();
					JSONObject subLine = (JSONObject) next.getValue();
					localeFieldName = getLocaleFieldName(dataEntityType, fieldName, subLine);
					if (subLine.get(FIELD_O) != null) {
						target.set(FIELDNAME, localeFieldName);
						// 考虑o属性
						if (StringUtils.isNotBlank(subLine.get(FIELD_O))) {
							Object val = getDisplayVal(subLine.get(FIELD_O), dataEntityType, fieldName);
							target.set(BV, val);
						}
					} else {
						target.set(FIELDNAME, localeFieldName);
					}

					if (StringUtils.isNotBlank(subLine.get(FIELD_N))) {
						// 考虑n属性
						Object val = getDisplayVal(subLine.get(FIELD_N), dataEntityType, fieldName);
						target.set(AV, val);
					}
					// All fields show the status label of the clicked sub-entry row.
					this.statusText = status;
					target.set(STATUS, this.statusText);
				}
				if (issame) {
					change();
				}
			}
			// One refresh after whichever branch refilled the model.
			this.getView().updateView(TREEENTRYENTITY);
		}

	}

	/**
	 * Maps a status label back to the f of a row object: "+" for added, "-" for deleted, and null
	 * for modified, which has no f.
	 */
	private String getStatusFlag(String status) {
		if (ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS, new Object[0]).equals(status)) {
			return "+";
		}
		if (ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS, new Object[0]).equals(status)) {
			return DEL;
		}
		return null;
	}

	/**
	 * Starts from the c stored with the value and replaces it with the property's display name
	 * when the main entity type resolves the field key.
	 */
	private String getLocaleFieldName(MainEntityType dataEntityType, String fieldName, Map<String, Object> valueMap) {
		String localeFieldName = (String) valueMap.get(FIELD_C);
		IDataEntityProperty findProperty = dataEntityType.findProperty(fieldName);
		if (findProperty != null) {
			localeFieldName = findProperty.getDisplayName().getLocaleValue();
		}
		return localeFieldName;
	}

	/**
	 * Breadcrumb navigation back up the levels; clicks on other registered labels reach the
	 * default branch and do nothing.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// 查看是否相同
		boolean issame = (Boolean) this.getModel().getValue(ISSAME);
		switch (source.getKey()) {
		case BILL:
			// 回到单据头
			getView().setVisible(true, ISSAME);
			setBillData();
			if (issame) {
				change();
			}
			break;
		case ENTRYENTITY:
			getView().setVisible(false, ISSAME);
			// 回到单据体层
			updateEntryEntity();
			break;
		case SUBENTRYENTITY:
			getView().setVisible(false, ISSAME);
			// 回到下一层，即如果单据体有单据体，回到单据体的单据体
			updateSubEntryEntity();
			break;
		case ENTRYENTITYLINE:
			// Re-lists the fields of an entry row from the cached key.
			getView().setVisible(true, ISSAME);
			// 回到单据体行的层
			updateEntryEntityLine();
			if (issame) {
				change();
			}
			break;
		default:
		}

	}

	/**
	 * Rebuilds the entry-rows level from the first segment of the cached key and hides every
	 * deeper breadcrumb.
	 */
	private void updateEntryEntity() {
		String key = getPageCache().get(KEY_ENTRY_ROW);
		getView().setVisible(false, L2, ENTRYENTITYLINE, L3, SUBENTRYENTITYLINE, L4, SUBENTRYENTITY);
		// 获取现有的table
		// 先清空页面
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		String modifyContent = getPageCache().get(MODIFY_CONTENT);
		LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
				new TypeReference<LinkedHashMap<String, Object>>() {
				});
		Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
		// 获取修改内容中与现有key对应的修改内容
		List<JSONObject> list = new ArrayList<>();// 对应key的修改内容
		while (modifyContentIt.hasNext()) {
			Entry<String, Object> next = modifyContentIt.next();
			if (next.getKey().equals(key.split("\\.")[0])) {
				list = (List<JSONObject>) next.getValue();
			}
		}

		Map<String, LocaleString> entryEntityNames = getEntryEntityNames();

		this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		for (int i = 0; i < list.size(); i++) {
			DynamicObject target = currentEntryEntity.get(i);
			if ("+".equals(list.get(i).get(FIELD_F))) {
				this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS,
						new Object[0]);
			} else if (DEL.equals(list.get(i).get(FIELD_F))) {
				this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS,
						new Object[0]);
			} else {
				this.statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0, BOS_FORM_BUSINESS,
						new Object[0]);
			}
			target.set(STATUS, this.statusText);
			// Only the first segment of the cached key is used to find the entry entity.
			String[] keyArr = key.split("\\.");
			// 先拼key,再取值
			String[] split = list.get(i).get(FIELD_C).toString().split("\\.");
			// Same lookup as getEntityLocaleNames, done inline.
			String entityName = split[0];
			String localeEntityName = entityName;
			LocaleString localeEntiyObject = entryEntityNames.get(localeEntityName);
			if (localeEntiyObject != null) {
				localeEntityName = localeEntiyObject.getLocaleValue();
			}
			// The cached key is rewritten on every row, so after the loop it holds the two-segment
			// key of the last listed row.
			getPageCache().put(KEY_ENTRY_ROW, keyArr[0] + POINT + split[1]);
			target.set(KEY_ENTRY_ROW, keyArr[0] + POINT + split[1]);

			Object beforeAndAfter = localeEntityName + POINT + split[1];
			target.set(FIELDNAME, beforeAndAfter);

			target.set("next", SEP);
		}
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * Maps every translation of every entity's display name to that whole LocaleString, so a c
	 * segment stored in any language resolves. If two entities share a translation, the later one
	 * overwrites the earlier.
	 */
	private Map<String, LocaleString> getEntryEntityNames() {
		String entityId = getPageCache().get("entityId");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<String, LocaleString> entryEntityNames = new HashMap<>();
		Iterator<Map.Entry<String, EntityType>> entryEntityTypeIt = dataEntityType.getAllEntities().entrySet()
				.iterator();
		while (entryEntityTypeIt.hasNext()) {
			Map.Entry<String, EntityType> entry = entryEntityTypeIt.next();
			Collection<String> values = entry.getValue().getDisplayName().values();
			for (String value : values) {
				entryEntityNames.put(value, entry.getValue().getDisplayName());
			}
		}
		return entryEntityNames;
	}

	/**
	 * Rebuilds the entry-row field level from the first two segments of the cached key; when the
	 * key already has two segments the method returns without changes.
	 */
	private void updateEntryEntityLine() {
		String key = getPageCache().get(KEY_ENTRY_ROW);
		if (key.split("\\.").length == 2) {
			return;
		}
		getPageCache().put(KEY_ENTRY_ROW, key.split("\\.")[0] + POINT + key.split("\\.")[1]);
		String status = getPageCache().get(ENTRY_LINE_STATUS);
		getPageCache().put(STATUS, status);
		// Hides the sub-entry breadcrumbs below this level.
		getView().setVisible(false, L3, SUBENTRYENTITYLINE, L4, SUBENTRYENTITY);
		String modifyContent = getPageCache().get(MODIFY_CONTENT);
		LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
				new TypeReference<LinkedHashMap<String, Object>>() {
				});
		Iterator<Map.Entry<String, Object>> modifyContenIt = modifyContentMap.entrySet().iterator();
		List<JSONObject> list = null;
		JSONObject modifyEntryEntityLine = new JSONObject();
		while (modifyContenIt.hasNext()) {
			Entry<String, Object> next = modifyContenIt.next();
			// 拿到点击处相对应的单据体改变的所有内容
			if (next.getKey().equals(key.split("\\.")[0])) {
				// The row object is matched by row id only, so the last object with that id wins.
				list = (List<JSONObject>) next.getValue();
				// 拿到点击处相对应的单据体的某一行改变的所有内容
				for (JSONObject jo : list) {
					// 获取点击时的某一行的内容，如果这一行有单据体的话，就无法进行下一层的点击，因为要对应key进行判断，key只有到行的级别，所以在获取它自带的单据体的话
					if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
						modifyEntryEntityLine = jo;
					}
				}
			}
		}

		Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
		// 先清空页面
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		List<Map<String, Object>> modifyEntryEntityLineList = new ArrayList<>();
		List<Map<String, Object>> containsSubEntryEntityList = new ArrayList<>();
		while (modifyEntryEntityLineSet.hasNext()) {
			Map<String, Object> map = new LinkedHashMap<>();
			Entry<String, Object> next = modifyEntryEntityLineSet.next();
			String entryKey = next.getKey();
			Object value = next.getValue();
			if (FIELD_F.equals(entryKey) || FIELD_C.equals(entryKey) || FIELD_K.equals(entryKey)
					|| KEY_WORKFLOW_INFO.equals(entryKey)) {
				continue;
			}
			// 忽略部分key,先用list存起来取出来的单据体(以单据体为判断条件)
			if (value instanceof List) {
				map.put(entryKey, value);
				containsSubEntryEntityList.add(map);
				// 其他部分可以直接找到对应翻译直接使用
			} else {
				map.put(entryKey, value);
				modifyEntryEntityLineList.add(map);
			}
		}
		String entityId = getPageCache().get("entityId");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<String, LocaleString> entryEntityNames = getEntryEntityNames();
		modifyEntryEntityLineList.addAll(containsSubEntryEntityList);
		this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, modifyEntryEntityLineList.size());
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		for (int i = 0; i < modifyEntryEntityLineList.size(); i++) {

			DynamicObject target = currentEntryEntity.get(i);
			Map.Entry<String, Object> next = modifyEntryEntityLineList.get(i).entrySet().iterator().next();
			if (next.getValue() instanceof List) {
				List<Map<String, Object>> values = (List<Map<String, Object>>) next.getValue();
				if ("+".equals(values.get(0).get(FIELD_F))) {
					this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS,
							new Object[0]);
				} else if (DEL.equals(values.get(0).get(FIELD_F))) {
					this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS,
							new Object[0]);
				}
				target.set(STATUS, this.statusText);
				String[] keyArr = key.split("\\.");
				// Sub-entry rows take the first two segments of the cached key plus their own
				// sub-entry key.
				String[] splitEntityNames = values.get(0).get(FIELD_C).toString().split("\\.");
				StringBuilder localeEntityName = getEntityLocaleNames(entryEntityNames, splitEntityNames);
				target.set(KEY_ENTRY_ROW, keyArr[0] + POINT + keyArr[1] + POINT + next.getKey());

				target.set(FIELDNAME, localeEntityName);
				target.set("next", SEP);
			} else {
				Map<String, Object> valueMap = (Map<String, Object>) next.getValue();
				// Falls back to the logged c when the entity type does not know the field.
				String localeFieldName = getLocaleFieldName(dataEntityType, next.getKey(), valueMap);
				this.statusText = status;
				target.set(STATUS, this.statusText);
				if (valueMap.get(FIELD_O) != null) {
					target.set(FIELDNAME, localeFieldName);
					if (StringUtils.isNotBlank(valueMap.get(FIELD_O))) {
						// 考虑o属性
						Object val = getDisplayVal(valueMap.get(FIELD_O), dataEntityType, next.getKey());
						target.set(BV, val);
					}
				} else {
					target.set(FIELDNAME, localeFieldName);
				}
				if (StringUtils.isNotBlank(valueMap.get(FIELD_N))) {
					// 考虑n属性
					Object val = getDisplayVal(valueMap.get(FIELD_N), dataEntityType, next.getKey());
					target.set(AV, val);
				}
			}

		}
		this.getView().updateView(TREEENTRYENTITY);

	}

	/**
	 * Rebuilds the sub-entry rows level from the first three segments of the cached key, hiding
	 * the sub-row breadcrumb.
	 */
	private void updateSubEntryEntity() {
		getView().setVisible(false, L4, SUBENTRYENTITYLINE);
		// 获取现有的table
		// 先清空页面
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		String key = getPageCache().get(KEY_ENTRY_ROW);
		String modifyContent = getPageCache().get(MODIFY_CONTENT);
		LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
				new TypeReference<LinkedHashMap<String, Object>>() {
				});
		Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
		// 获取修改内容中与现有key对应的修改内容
		// 对应key的修改内容
		List<JSONObject> list = null;
		List subEntryEntity = new ArrayList<>();// 对应key的修改内容

		while (modifyContentIt.hasNext()) {
			Entry<String, Object> next = modifyContentIt.next();
			if (next.getKey().equals(key.split("\\.")[0])) {
				list = (List<JSONObject>) next.getValue();
				for (JSONObject jo : list) {
					if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
						// The sub-entry list is read under the third key segment from the row
						// object whose id matches the second.
						subEntryEntity = (List) jo.get(key.split("\\.")[2]);
					}
				}
			}
		}

		Map<String, LocaleString> entryEntityNames = getEntryEntityNames();

		this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		for (int i = 0; i < subEntryEntity.size(); i++) {
			DynamicObject target = currentEntryEntity.get(i);
			Iterator<Map.Entry<String, Object>> it = ((JSONObject) subEntryEntity.get(i)).entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> next = it.next();
				String entryKey = next.getKey();
				Object value = next.getValue();
				if (FIELD_C.equals(entryKey)) {
					// 修改类型
					this.statusText = (String) ((JSONObject) subEntryEntity.get(i)).get(FIELD_F);
					if ("+".equals(this.statusText)) {
						this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS,
								new Object[0]);
					} else if (DEL.equals(this.statusText)) {
						this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS,
								new Object[0]);
					} else {
						this.statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0, BOS_FORM_BUSINESS,
								new Object[0]);
					}

					StringBuilder localeEntityName = getEntityLocaleNamesWithSeq(entryEntityNames,
							value.toString().split("\\."));
					target.set(STATUS, this.statusText);
					// For cached "E.7.S" and c "Name.2" the row key is "E.7.S.2".
					target.set(KEY_ENTRY_ROW,
							key.split("\\.")[0] + POINT + key.split("\\.")[1] + POINT + key.split("\\.")[2] + POINT
									+ value.toString().split("\\.")[1]);
					target.set(FIELDNAME, localeEntityName);
					target.set("next", SEP);
				}
			}
		}
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * Loads the log record and fills the header level; it is the entry point on open and when the
	 * bill label is clicked.
	 */
	private void setBillData() {
		// Clearing the cached key makes propertyChanged treat the page as the header level.
		getPageCache().remove(KEY_ENTRY_ROW);
		Object pkId = getView().getFormShowParameter().getCustomParam(PKID);
		Object esAduitLog = getView().getFormShowParameter().getCustomParam("aduitLog");
		Object opdate = getView().getFormShowParameter().getCustomParam("opdate");
		Object qfilter_opdate = getView().getFormShowParameter().getCustomParam("qfilter_opdate");
		String entityId = "";
		ILocaleString bizname = null;
		// 加载本条日志
		DynamicObject logObject = null;
		// Two record sources: the log store through LogORM when aduitLog is "esAduitLog",
		// otherwise the bos_aduit_log_view business object.
		if (esAduitLog != null && "esAduitLog".equals(esAduitLog)) {
			LogORM logOrm = LogORM.create();

			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_aduit_log_new");
			// The key parameter is converted to the database type of the log entity's primary key
			// before filtering.
			Object originPk = DbTypeConverter.safeConvert(entityType.getPrimaryKey().getDbType(), pkId);

			String selectFields = "id,username,opname,opdate,modifybillno,bizobjname,modifybillid,modifycontent,modifycontent_tag,modifyfields,bizobjnumber";
			QFilter qFilter = new QFilter("id", "=", originPk);
			// A Long opdate adds an exact-time filter, and a serialized filter string is parsed
			// and ANDed as well.
			if (opdate instanceof Long) {
				qFilter.and(new QFilter("opdate", "=", new Date((Long) opdate)));
			}
			if (qfilter_opdate instanceof String) {
				qFilter.and(QFilter.fromSerializedString((String) qfilter_opdate));
			}
			QFilter[] filters = new QFilter[] { qFilter };
			DynamicObjectCollection cols = logOrm.query("bos_aduit_log_new", selectFields, filters, 1, 0);

			// Only the first returned row is used.
			logObject = cols.get(0);
			entityId = logObject.getString("bizobjnumber");
			try {
				// The caption comes from the form config; any exception is logged and the stored
				// bizobjname is used instead.
				FormConfig formConfig = (FormConfig) FormMetadataCache.getFormConfig(entityId);
				if (formConfig != null) {
					bizname = formConfig.getCaption();
				}
			} catch (Exception e) {
				log.info("entityId:{}", entityId, e);
			}

			if (bizname == null) {
				bizname = new LocaleString(logObject.getString("bizobjname"));
			}
		} else {
			logObject = BusinessDataServiceHelper.loadSingle(pkId, BOS_ADUIT_LOG_VIEW);
			DynamicObject bizobj = logObject.getDynamicObject(BIZOBJ);
			// The entity number is read through the number property of the bizobj basedata type.
			entityId = bizobj.getString(((BasedataEntityType) bizobj.getDataEntityType()).getNumberProperty());
			bizname = bizobj.getLocaleString("name");
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

		// Every deeper level reads the entity type through this cached number.
		getPageCache().put("entityId", entityId);

		Map<String, Object> name = new HashMap<>();
		name.put(TEXT, bizname);
		getView().updateControlMetadata(BILL, name);

		// 隐藏各层级，只显示单据名称
		getView().setVisible(false, L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE);
		// 获取修改内容
		String modifyContent = logObject.getString(MODIFYCONTENT_TAG);
		// With no content the method returns before the grid is cleared and before MODIFY_CONTENT
		// is cached.
		if (StringUtils.isBlank(modifyContent)) {
			// 没有内容
			return;
		}
		getPageCache().put(MODIFY_CONTENT, modifyContent);
		LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
				new TypeReference<LinkedHashMap<String, Object>>() {
				});

		// The version is cached only when it is a non-empty string; otherwise getDataVersion stays
		// as before.
		Object version = modifyContentMap.get("v");
		if (version instanceof String && StringUtils.isNotEmpty((String) version)) {
			getPageCache().put(DATA_VERSION, (String) version);
		}

		Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
		List<Map<String, Object>> list = new ArrayList<>(modifyContentMap.size());
		// 循环遍历修改内容
		while (modifyContentIt.hasNext()) {
			Map<String, Object> map = new LinkedHashMap<>();
			Entry<String, Object> next = modifyContentIt.next();
			String key = next.getKey();
			Object value = next.getValue();
			// Bookkeeping keys are skipped; f sets statusText for the whole header, because rows
			// are written only after this loop ends.
			if (FIELD_C.equals(key) || FIELD_K.equals(key) || KEY_WORKFLOW_INFO.equals(key) || "v".equals(key)) {
				continue;
			} else if (FIELD_F.equals(key)) {
				// 修改类型
				if ("+".equals(value)) {
					this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS,
							new Object[0]);
				} else {
					this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS,
							new Object[0]);
				}
			} else {
				map.put(key, value);
				list.add(map);
			}

		}
		Map<String, LocaleString> entryEntityNames = getEntryEntityNames();
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		// The list is never null here; the size check only avoids creating zero rows.
		if (list != null && list.size() > 0) {
			this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		for (int i = 0; i < list.size(); i++) {
			DynamicObject target = entryEntity.get(i);
			Map<String, Object> map = list.get(i);
			Map.Entry<String, Object> next = map.entrySet().iterator().next();
			String nextKey = next.getKey();
			String fieldName = getLocaleFieldName(dataEntityType, nextKey);
			// 单据体判断
			if (next.getValue() instanceof Map<?, ?>) {
				Map<String, Object> valueMap = (Map<String, Object>) next.getValue();
				target.set(STATUS, this.statusText);
				target.set(KEY_ENTRY_ROW, nextKey);
				// Falls back to the logged c when the entity type has no such field.
				if (fieldName == null) {
					fieldName = (String) valueMap.get(FIELD_C);
				}
				if (valueMap.get(FIELD_O) != null) {
					target.set(FIELDNAME, fieldName);
					if (StringUtils.isNotBlank(valueMap.get(FIELD_O))) {
						// 考虑o属性
						Object newVal = getDisplayVal(valueMap.get(FIELD_O), dataEntityType, nextKey);
						target.set(BV, newVal);
					}
				} else {
					target.set(FIELDNAME, fieldName);
				}
				if (StringUtils.isNotBlank(valueMap.get(FIELD_N))) {
					// 考虑n属性
					Object newVal = getDisplayVal(valueMap.get(FIELD_N), dataEntityType, nextKey);
					target.set(AV, newVal);
				}

			} else {
				// The label comes from the first segment of the first row object's c, localized
				// when possible.
				List<Map<String, Object>> values = (List<Map<String, Object>>) map
						.entrySet().iterator().next().getValue();
				target.set(STATUS, this.statusText);
				target.set(KEY_ENTRY_ROW, nextKey);
				StringBuilder localeEntityName = getEntityLocaleNames(entryEntityNames,
						values.get(0).get(FIELD_C).toString().split("\\."));
				target.set(FIELDNAME, localeEntityName);
				target.set("next", SEP);
			}

		}
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * Returns null when the property or its display name is missing; callers decide the fallback.
	 */
	private String getLocaleFieldName(MainEntityType dataEntityType, String nextKey) {
		IDataEntityProperty findProperty = dataEntityType.findProperty(nextKey);
		String fieldName = null;
		if (findProperty != null) {
			LocaleString displayName = findProperty.getDisplayName();
			if (displayName != null) {
				fieldName = displayName.getLocaleValue();
			}
		}
		return fieldName;
	}

	/**
	 * Uses only the first segment; "Name.7" gives the localized Name, or "Name" itself when no
	 * entity matches.
	 */
	private StringBuilder getEntityLocaleNames(Map<String, LocaleString> entryEntityNames, String[] splitEntityNames) {
		String entityName = splitEntityNames[0];
		StringBuilder localeEntityName = new StringBuilder(entityName);
		LocaleString localeEntityNameObject = entryEntityNames.get(entityName);
		if (localeEntityNameObject != null) {
			localeEntityName = new StringBuilder(localeEntityNameObject.getLocaleValue());
		}
		return localeEntityName;
	}

	/**
	 * Like getEntityLocaleNames but appends the second segment, so "Name.3" becomes "<localized
	 * Name>.3"; a single segment gets no suffix.
	 */
	private StringBuilder getEntityLocaleNamesWithSeq(Map<String, LocaleString> entryEntityNames,
			String[] splitEntityNames) {
		String entityName = splitEntityNames[0];
		StringBuilder localeEntityName = new StringBuilder(entityName);
		LocaleString localeEntityNameObject = entryEntityNames.get(entityName);
		if (localeEntityNameObject != null) {
			localeEntityName = new StringBuilder(localeEntityNameObject.getLocaleValue());
		}
		if (splitEntityNames.length > 1) {
			localeEntityName.append(POINT);
			localeEntityName.append(splitEntityNames[1]);
		}
		return localeEntityName;
	}

	/**
	 * Rebuilds the four-segment field level, called only when the checkbox is cleared; it leaves
	 * the view refresh to the caller.
	 */
	private void updateSubEntryEntityLine() {
		String status = getPageCache().get(STATUS);
		String key = getPageCache().get(KEY_ENTRY_ROW);
		String modifyContent = getPageCache().get(MODIFY_CONTENT);
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		getView().setVisible(true, ISSAME);
		getView().setVisible(true, L4, SUBENTRYENTITYLINE);
		// Lookup path mirrors the four-segment click branch: entry key, row id, sub-entry key, sub
		// row id.
		LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
				new TypeReference<LinkedHashMap<String, Object>>() {
				});
		Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
		// 获取修改内容中与现有key对应的修改内容
		// 对应key的修改内容
		List<JSONObject> list = null;
		List<JSONObject> subEntryEntity = null;
		JSONObject subEntryEntityLine = new JSONObject();
		while (modifyContentEntrySet.hasNext()) {
			Entry<String, Object> next = modifyContentEntrySet.next();
			if (next.getKey().equals(key.split("\\.")[0])) {
				list = (List<JSONObject>) next.getValue();
				for (JSONObject jo : list) {
					if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
						subEntryEntity = (List<JSONObject>) jo.get(key.split("\\.")[2]);
						for (JSONObject subLine : subEntryEntity) {
							if (subLine.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[3])) {
								subEntryEntityLine = subLine;
							}
						}
					}
				}
			}
		}
		Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet().iterator();
		List<Map<String, Object>> list1 = new ArrayList<>(subEntryEntityLine.size());

		while (modifySubEntryEntityLineIt.hasNext()) {
			Map<String, Object> map = new LinkedHashMap<>();
			Entry<String, Object> next = modifySubEntryEntityLineIt.next();
			String entryKey = next.getKey();
			Object value = next.getValue();
			if (FIELD_F.equals(entryKey) || FIELD_C.equals(entryKey) || FIELD_K.equals(entryKey)
					|| KEY_WORKFLOW_INFO.equals(entryKey)) {
				continue;
			}

			map.put(entryKey, value);
			list1.add(map);
		}
		String entityId = getPageCache().get("entityId");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list1.size());
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		String localeFieldName;
		for (int i = 0; i < list1.size(); i++) {
			DynamicObject target = currentEntryEntity.get(i);
			Map.Entry<String, Object> next = list1.get(i).entrySet().iterator().next();
			String fieldName = next.getKey();
			Map<String, Object> valueMap = (Map<String, Object>) next.getValue();
			// The three-argument lookup keeps the logged c as a fallback name.
			localeFieldName = getLocaleFieldName(dataEntityType, fieldName, valueMap);
			JSONObject subLine = (JSONObject) next.getValue();
			if (subLine.get(FIELD_O) != null) {
				target.set(FIELDNAME, localeFieldName);
				if (StringUtils.isNotBlank(subLine.get(FIELD_O))) {
					Object val = getDisplayVal(subLine.get(FIELD_O), dataEntityType, fieldName);
					target.set(BV, val);
				}

			} else {
				target.set(FIELDNAME, localeFieldName);
			}

			if (StringUtils.isNotBlank(subLine.get(FIELD_N))) {
				// 用于区别不同新、修改后值对应的字段类型而取不同的值
				Object val = getDisplayVal(subLine.get(FIELD_N), dataEntityType, fieldName);
				target.set(AV, val);
			}
			this.statusText = status;
			target.set(STATUS, this.statusText);
		}

	}

	/**
	 * Reacts only to the issame checkbox; all other property changes return at once.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!ISSAME.equals(e.getProperty().getName())) {
			return;
		}
		// Checked filters the current rows; unchecked rebuilds the current level from the cached
		// key so hidden rows return.
		if ((Boolean) e.getChangeSet()[0].getNewValue()) {
			// 数据发生改变,调用方法
			change();
		} else {
			// 恢复原样,再展开一下当前页面
			String key = getPageCache().get(KEY_ENTRY_ROW);
			// No cached key means the header level.
			if (key == null) {
				setBillData();
			} else {
				// Entry-rows level: nothing is filtered there, so it returns without a refresh.
				if (!key.contains(POINT)) { // 单据体
					return;
				} else if (key.split("\\.").length == 2) {
					String status = getPageCache().get(STATUS);
					getView().setVisible(true, ISSAME);
					// 原始数据内容
					String modifyContent = getPageCache().get(MODIFY_CONTENT);
					LinkedHashMap<String, Object> modifyContentMap = JSON.parseObject(modifyContent,
							new TypeReference<LinkedHashMap<String, Object>>() {
							});
					Iterator<Map.Entry<String, Object>> modifyContentEntrySet = modifyContentMap.entrySet().iterator();
					// 获取修改内容中与现有key对应的修改内容
					List<JSONObject> list = null;
					JSONObject modifyEntryEntityLine = new JSONObject();
					while (modifyContentEntrySet.hasNext()) {
						Entry<String, Object> next = modifyContentEntrySet.next();
						if (next.getKey().equals(key.split("\\.")[0])) {
							list = (List<JSONObject>) next.getValue();
							for (JSONObject jo : list) {
								// The row is matched by id and, as in the click path, by status.
								if (jo.get(FIELD_C).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
									if (StringUtils.equals(getStatusFlag(status), jo.getString(FIELD_F))) {
										modifyEntryEntityLine = jo;
									}
								}
							}
						}
					}
					Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet()
							.iterator();
					// 先清空页面
					this.getModel().deleteEntryData(TREEENTRYENTITY);
					List<Map<String, Object>> list1 = new ArrayList<>(modifyEntryEntityLine.size());
					while (modifyEntryEntityLineSet.hasNext()) {
						Map<String, Object> map = new LinkedHashMap<>();
						Entry<String, Object> next = modifyEntryEntityLineSet.next();
						String entryKey = next.getKey();
						Object value = next.getValue();
						// Sub-entry lists keep their JSON position instead of moving last.
						if (FIELD_F.equals(entryKey) || FIELD_C.equals(entryKey) || FIELD_K.equals(entryKey)
								|| KEY_WORKFLOW_INFO.equals(entryKey)) {
							continue;
						}
						map.put(entryKey, value);
						list1.add(map);
					}
					String entityId = getPageCache().get("entityId");
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
					this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list1.size());
					DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
					for (int i = 0; i < list1.size(); i++) {
						DynamicObject target = currentEntryEntity.get(i);
						Map.Entry<String, Object> next = list1.get(i).entrySet().iterator().next();
						if (next.getValue() instanceof List<?>) {
							List<Map<String, Object>> values = (List<Map<String, Object>>) next.getValue();
							if ("+".equals(values.get(0).get(FIELD_F))) {
								this.statusText = ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1,
										BOS_FORM_BUSINESS, new Object[0]);
							} else if (DEL.equals(values.get(0).get(FIELD_F))) {
								this.statusText = ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2,
										BOS_FORM_BUSINESS, new Object[0]);
							}
							target.set(STATUS, this.statusText);
							target.set(KEY_ENTRY_ROW, key + POINT + next.getKey());
							// The label here is the raw first segment of c, not localized.
							target.set(FIELDNAME, values.get(0).get(FIELD_C).toString().split("\\.")[0]);
							target.set("next", SEP);
						} else {
							Map<String, Object> valueMap = (Map<String, Object>) next.getValue();
							this.statusText = status;
							target.set(STATUS, this.statusText);
							String fieldName = next.getKey();
							String localeFieldName = getLocaleFieldName(dataEntityType, fieldName, valueMap);

							if (valueMap.get(FIELD_O) != null) {
								target.set(FIELDNAME, localeFieldName);
								if (StringUtils.isNotBlank(valueMap.get(FIELD_O))) {
									// 考虑o属性
									Object val = getDisplayVal(valueMap.get(FIELD_O), dataEntityType, next.getKey());
									target.set(BV, val);
								}
							} else {
								target.set(FIELDNAME, localeFieldName);
							}
							if (StringUtils.isNotBlank(valueMap.get(FIELD_N))) {
								// 考虑n属性
								Object val = getDisplayVal(valueMap.get(FIELD_N), dataEntityType, next.getKey());
								target.set(AV, val);
							}
						}

					}
				} else if (key.split("\\.").length == 4) {
					updateSubEntryEntityLine();
				}
			}
			this.getView().updateView(TREEENTRYENTITY);
		}
	}

	/**
	 * @Description 只保留前后值不同的行及可展开的行
	 */
	@SuppressWarnings("rawtypes")
	private void change() {
		// Keeps rows that are expandable or whose before and after values differ.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		DynamicObjectCollection changedRows = new DynamicObjectCollection();
		for (int i = 0; i < entryEntity.size(); i++) {
			// 得到前值与后值
			Object before = entryEntity.get(i).get(BV);
			Object after = entryEntity.get(i).get(AV);
			Object next = entryEntity.get(i).getString("next");
			// Rows with bv "A" and av "A" are dropped, while "A" and "B" are kept; rows with next
			// ">" are always kept.
			if (SEP.equals(next) || !Objects.equals(before, after)) {
				changedRows.add(entryEntity.get(i));
			}
		}
		if (changedRows.isEmpty()) {
			this.getModel().deleteEntryData(TREEENTRYENTITY);
			this.getView().updateView(TREEENTRYENTITY);
			return;
		}
		// The kept rows are references to the old rows, so their fields are copied one by one into
		// freshly created rows after the grid is cleared.
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, changedRows.size());
		DynamicObjectCollection currentEntryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
		for (int i = 0; i < changedRows.size(); i++) {
			DynamicObject target = currentEntryEntity.get(i);
			// The status is copied from each kept row; statusText ends with the last kept row's
			// label.
			this.statusText = (String) changedRows.get(i).get(STATUS);
			target.set(STATUS, statusText);
			target.set(KEY_ENTRY_ROW, changedRows.get(i).get(KEY_ENTRY_ROW));
			target.set(FIELDNAME, changedRows.get(i).get(FIELDNAME));
			target.set(BV, changedRows.get(i).get(BV));
			target.set(AV, changedRows.get(i).get(AV));
			target.set("next", changedRows.get(i).get("next"));
		}
		this.getView().updateView(TREEENTRYENTITY);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Runs on every grid bind to colour the status cell and toggle the next column.
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
		// 给内容上颜色
		String redColor = "#E1453E";
		String greenColor = "#26B175";
		String blueColor = "#55A0F5";
		// 首先获取目标控件目前存在的数据
		List<RowDataEntity> row = e.getRows();
		// 设置样式
		List<CellStyle> cellStyleList = new ArrayList<CellStyle>();
		// 首先判断row里面是否存在数据，即是否需要显示“下一步”这一列
		boolean isExistNext = false;
		// Stops at the first expandable row; one is enough to show the column.
		for (int i = 0; i < row.size(); i++) {
			if (SEP.equals(row.get(i).getDataEntity().get("next"))) {
				isExistNext = true;
				break;
			}
		}
		// 给数据加上颜色
		for (int i = 0; i < row.size(); i++) {
			// 新增
			if (ResManager.loadKDString("● 新增", ADUIT_LOG_DETAIL_PLUGIN_1, BOS_FORM_BUSINESS, new Object[0])
					.equals(row.get(i).getDataEntity().get(STATUS))) {
				// Added rows are green, deleted rows red, and any other label blue.
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(i);
				cellStyle.setForeColor(greenColor);
				cellStyle.setFieldKey(STATUS);
				cellStyle.setStyles();
				cellStyleList.add(cellStyle);
				// 删除
			} else if (ResManager.loadKDString("● 删除", ADUIT_LOG_DETAIL_PLUGIN_2, BOS_FORM_BUSINESS, new Object[0])
					.equals(row.get(i).getDataEntity().get(STATUS))) {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(i);
				cellStyle.setForeColor(redColor);
				cellStyle.setFieldKey(STATUS);
				cellStyle.setStyles();
				cellStyleList.add(cellStyle);
				// 修改
			} else {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(i);
				cellStyle.setForeColor(blueColor);
				cellStyle.setFieldKey(STATUS);
				cellStyle.setStyles();
				cellStyleList.add(cellStyle);
			}
		}
		treeEntryGrid.setCellStyle(cellStyleList);
		// The next column is hidden when no current row can be expanded.
		if (!isExistNext) {
			getView().setVisible(false, "next");
		} else {
			getView().setVisible(true, "next");
		}
	}

	@Override
	public void initialize() {
		TreeEntryGrid treeentryentity = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		treeentryentity.addRowClickListener(this);
		addClickListeners(new String[] { BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE });
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
		treeEntryGrid.addDataBindListener(this);
	}

	/**
	 * Null until setBillData finds a non-empty "v" in the content.
	 */
	private String getDataVersion() {
		return getPageCache().get(DATA_VERSION);
	}

	// 返回显示值（区分不同类型）
	private Object getDisplayVal(Object val, MainEntityType dataEntityType, String nextKey) {
		IDataEntityProperty property = null;
		if (dataEntityType != null && StringUtils.isNotEmpty(nextKey)) {
			property = dataEntityType.findProperty(nextKey);
		}
		return AduitLogCommonUtil.getDisplayVal(getDataVersion(), val, property, dataEntityType);
	}

}
