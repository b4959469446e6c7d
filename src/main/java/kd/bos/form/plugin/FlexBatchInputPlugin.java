/*
 * Shows a popup that lets the user pick several values for each property of one flexible field,
 * then saves every combination of those values as its own flex data record. Setup runs in three
 * hooks: loadCustomControlMetas builds one field per flex property, getEntityType adds matching
 * properties to a cloned entity type, and onGetControl creates the runtime edit controls.
 * afterCreateNewData fills the fields from the parent's current JSON value. When OK is clicked,
 * the values are checked and expanded into their Cartesian product, saved in one batch through
 * FlexService, and the new ids are returned to the parent page. All steps share the parameters
 * read by initParams and the flex entity type cached by getFlexEntityType.
 */
package kd.bos.form.plugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.flex.FlexService;
import kd.bos.form.FlexPersonalService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataFlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CoreBusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;

/**
 *  灵活字段属性批量录入插件
 */
public class FlexBatchInputPlugin extends AbstractFormPlugin implements ClickListener {

	private static final Log log = LogFactory.getLog(FlexBatchInputPlugin.class);
	/**
	 * The three keys below are looked up in the map returned by getFlexItemParameters, and any
	 * values found are copied onto the list popup's show parameter before it opens.
	 */
	private static final String VERSION_CONTROL = "versioncontrol";//新旧版本控制
	private static final String USE_ORG_ID = "useOrgId";//使用组织ID
	private static final String USE_ORG_IDS = "useOrgIds";//使用组织ID数组

	/**
	 * Set by initParams from the show parameter; together with flexEditKey, flexTypeId and
	 * flexPropertyIds it selects the flex entity type built in getFlexEntityType.
	 */
	private String parentFormId;
	// 灵活字段所在dim的id号
	private int flexTypeId;
	// 父页面的pageId
	private String parentPageId;
	// 父页面灵活字段对应字段的key
	private String flexEditKey;
	// 应用id
	private String appId;
	// 属性名称
	private String flexEditDisplayName;
	// 属性id列表
	private List<Long> flexPropertyIds;
	// 属性客户端元数据列表
	private List<Map<String, Object>> flexPropertyMapList;
	// 灵活字段当前值（JSON）
	private String flexEditValue;
	// 主业务组织
	private String flexMainOrgId;
	//新旧版本时间
	private String flexVersionControlDate;

	/**
	 * Built on first use and then reused for panel layout, property registration, control
	 * creation, data seeding and saving, so every step sees the same ordered property list.
	 */
	private FlexEntityType flexEntityType;

	// 动态面板Key
	private static final String FLEXDIM_PANNEL_KEY = "flexdimpannel";
	/**
	 * Value type codes are compared with FlexProperty.getValueType(): "2" uses the fixed assistant
	 * data entity in ASSISTANT_VALUE_SOURCE, "3" becomes a plain text field, and any other code
	 * uses the property's own value source.
	 */
	private static final String ASSISTANT_VALUE_TYPE = "2";
	/**
	 * Form id of the assistant data group, loaded by getGroupName to caption the selection popup.
	 */
	private static final String FORMID_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
	private static final String ASSISTANT_VALUE_SOURCE = "bos_assistantdata_detail";
	private static final String SIMPLE_VALUE_TYPE = "3";
	/**
	 * Regex used to split simple text input on a comma, an ASCII semicolon or a full-width
	 * semicolon; for example "a, b；c" becomes a, b and c once the parts are trimmed. It is also
	 * shown verbatim in the field's hover tip.
	 */
	private static final String SIMPLE_VALUE_SPLIT = ",|;|；";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	/**
	 * Upper bound on the number of combinations saved in one click; choosing 5 values for each of
	 * three properties gives 125 rows and is rejected.
	 */
	private static final int MAX_ROW_COUNT = 100;

	/**
	 * Bit flags mapped to status names for getClientMetaValue. A flag value of 5 matches bits 1
	 * and 4 and yields "new" and "view". lockMap has no entry for 8, so "init" can only appear in
	 * visibility strings.
	 */
	private static final Map<Integer, String> viMap = new HashMap<>(6);
	private static final Map<Integer, String> lockMap = new HashMap<>(5);

	static {
		viMap.put(1, "new");
		viMap.put(2, "edit");
		viMap.put(4, "view");
		viMap.put(8, "init");
		viMap.put(16, "submit");
		viMap.put(32, "audit");

		lockMap.put(1, "new");
		lockMap.put(2, "edit");
		lockMap.put(4, "view");
		lockMap.put(16, "submit");
		lockMap.put(32, "audit");
	}

	/**
	 * Every key read here must be present in the custom params, because a missing one makes
	 * toString or the unboxing cast throw. flexTypeId must arrive as an Integer. Both initialize
	 * and loadCustomControlMetas call this, so the fields are filled before either path uses them.
	 */
	private void initParams(FormShowParameter parameter) {
		this.parentFormId = parameter.getParentFormId();
		Map<String, Object> map = parameter.getCustomParams();
		this.appId = map.get("appId").toString();
		this.flexTypeId = (int) map.get("flexTypeId");
		this.parentPageId = map.get("pageId").toString();
		this.flexEditKey = map.get("flexEditKey").toString();
		this.flexEditDisplayName = map.get("flexEditDisplayName").toString();
		this.flexPropertyIds = (List<Long>) map.get("flexPropertyIds");
		this.flexPropertyMapList = (List<Map<String, Object>>) map.get("flexPropertyMapList");
		this.flexEditValue = map.get("flexEditValue").toString();
		this.flexMainOrgId = map.get("flexMainOrgId").toString();
		this.flexVersionControlDate = map.get("flexVersionControlDate").toString();
	}

	/**
	 * Depends on initParams having set parentFormId, flexEditKey, flexTypeId and flexPropertyIds;
	 * the first result is kept in the field, and later calls return it without rebuilding.
	 */
	private FlexEntityType getFlexEntityType() {
		if (flexEntityType == null) {
			flexEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType(this.parentFormId, this.flexEditKey, this.flexTypeId,
					this.flexPropertyIds);
		}
		return flexEntityType;
	}

	/**
	 * 动态创建一个面板，高度自适应
	 *
	 * @return 返回自适应面板
	 */
	private FlexPanelAp createDynamicPanel() {
		// The panel is never rendered itself; loadCustomControlMetas sends only its generated
		// items.
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		FlexEntityType flexEntityType = getFlexEntityType();
		List<FlexProperty> flexProperties = flexEntityType.getFlexProperties();
		for (FlexProperty property : flexProperties) {
			String valueType = property.getValueType();
			FieldAp fieldAp = new FieldAp();
			fieldAp.setName(property.getName());
			fieldAp.setQuickAddNew(false);
			fieldAp.setFireUpdEvt(true);
			// Lock and visibility come from the parent's client metadata for this flex field; an
			// empty string means no flag matched, and the default setting is then left unchanged.
			String lock = getClientMetaValue(lockMap, "l", property.getFlexField());
			if (StringUtils.isNotBlank(lock)) {
				fieldAp.setLock(lock);
			}

			String vi = getClientMetaValue(viMap, "vi", property.getFlexField());
			if (StringUtils.isNotBlank(vi)) {
				fieldAp.setVisible(vi.toString());
			}
			// 判断value_type：2-辅助资料，3-简单文本，其余为基础资料
			if (valueType.equals(SIMPLE_VALUE_TYPE)) {
				// Simple text properties get a single text box; several values are typed into it
				// and separated as SIMPLE_VALUE_SPLIT allows, which the hover tip built below
				// tells the user.
				fieldAp.setId(property.getFlexField());
				fieldAp.setKey(property.getFlexField());
				TextField field = new TextField();
				field.setName(property.getName());
				field.setId(property.getFlexField());
				field.setKey(property.getFlexField());
				field.setMustInput(getMustInput(property.getFlexField()));
				Tips tips = new Tips();
				tips.setContent(new LocaleString(
						String.format(ResManager.loadKDString("多个值请以“%s”分隔", "FlexBatchInputPlugin_7", BOS_FORM_BUSINESS),
								SIMPLE_VALUE_SPLIT)));
				tips.setTriggerType("hover");
				tips.setType("text");
				fieldAp.setCtlTips(tips);
				fieldAp.setField(field);
			} else {
				// Assistant data always comes from the shared assistant detail entity, while other
				// basedata uses the entity named by the property.
				String valueSource;
				if (valueType.equals(ASSISTANT_VALUE_TYPE)) {
					valueSource = ASSISTANT_VALUE_SOURCE;
				} else {
					valueSource = property.getValueSource();
				}
				fieldAp.setId(property.getFlexField());
				fieldAp.setKey(property.getFlexField());
				// Multiple selection turns each chosen value into one axis entry of the later
				// Cartesian product.
				fieldAp.setF7MultipleSelect(true);
				MulBasedataField field = new MulBasedataField();
				field.setId(property.getFlexField());
				field.setKey(property.getFlexField());
				field.setName(property.getName());
				field.setDisplayProp(property.getDisplayStyle().getDisplayProperty().toString());
				// The cast requires the value source to resolve to a basedata entity type.
				BasedataEntityType sourceType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
				field.setBaseEntityId(sourceType.getEntityTypeId());
				field.setMustInput(getMustInput(property.getFlexField()));
				fieldAp.setField(field);
			}
			headPanelAp.getItems().add(fieldAp);
		}
		return headPanelAp;
	}

	/**
	 * Adds one form-model property per flex field to the cloned entity type so the dynamic fields
	 * can hold values. Every property is marked dbIgnore, so it exists only in the form model.
	 */
	private void registerProps(MainEntityType mainEntityType) {
		FlexEntityType flexEntityType = getFlexEntityType();
		List<FlexProperty> flexProperties = flexEntityType.getFlexProperties();
		for (FlexProperty property : flexProperties) {
			String valueType = property.getValueType();
			if (valueType.equals(SIMPLE_VALUE_TYPE)) {
				TextProp prop = new TextProp();
				prop.setAlias(property.getFlexField());
				prop.setName(property.getFlexField());
				prop.setDisplayName(property.getName());
				prop.setDbIgnore(true);
				mainEntityType.addProperty(prop);
				continue;
			}
			String valueSource;
			BasedataProp baseProp;
			if (valueType.equals(ASSISTANT_VALUE_TYPE)) {
				valueSource = ASSISTANT_VALUE_SOURCE;
				baseProp = new AssistantProp();
				((AssistantProp) baseProp).setAsstTypeId(property.getAssistantType());
			} else {
				valueSource = property.getValueSource();
				baseProp = new BasedataProp();
			}
			BasedataEntityType sourceType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
			// Each multi-select property gets its own item type named after the flex field. The
			// item type holds the basedata reference fbasedataid and its long id fbasedataid_id.
			DynamicObjectType dynamicObjectType = new DynamicObjectType(property.getFlexField());
			dynamicObjectType.setAlias(property.getFlexField());
			dynamicObjectType.setDbIgnore(true);

			baseProp.setBaseEntityId(sourceType.getName());
			baseProp.setAlias("FBasedataId");
			baseProp.setName("fbasedataid");
			baseProp.setDbIgnore(true);
			baseProp.setComplexType(sourceType);
			FlexProperty.DisplayStyle displayStyle = property.getDisplayStyle();
			if (displayStyle != null) {
				baseProp.setDisplayProp(displayStyle.getDisplayProperty().toString());
			}
			dynamicObjectType.addProperty(baseProp);

			LongProp baseIdProp = new LongProp();
			baseIdProp.setAlias("FBasedataId_Id");
			baseIdProp.setName("fbasedataid_id");
			baseIdProp.setDbIgnore(true);
			dynamicObjectType.addProperty(baseIdProp);

			MulBasedataProp prop = new MulBasedataProp();
			prop.setAlias(property.getFlexField());
			prop.setName(property.getFlexField());
			prop.setDisplayName(property.getName());
			prop.setBaseEntityId(sourceType.getName());
			prop.setItemType(dynamicObjectType);
			// An org function is set only for properties with a non-zero org function.
			if (property.getOrgFunc() != 0) {
				prop.setOrgFunc(property.getOrgFuncNumber());
			}
			mainEntityType.addProperty(prop);
		}
	}

	/**
	 * Works like an odometer: record holds one index per axis, each row reads the current indexes,
	 * and cartesianBacktracking then advances the last axis. With axes A=[a1,a2] and B=[b1,b2,b3]
	 * there are 6 rows, and record goes [0,0], [0,1], [0,2], then wraps to [1,0], and so on.
	 * Returns null for no axes. Callers add only non-empty axes, so rows is never 0.
	 */
	private List<Map<String, Object>> getCartesianValues(List<Tuple2<String, Object[]>> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		int rows = 1;
		for (Tuple2<String, Object[]> data : values) {
			rows *= data.t2.length;
		}
		int[] record = new int[values.size()];
		List<Map<String, Object>> results = new ArrayList<>(rows);
		for (int i = 0; i < rows; ++i) {
			Map<String, Object> row = new HashMap<>(record.length);
			for (int index = 0; index < record.length; ++index) {
				Tuple2<String, Object[]> tupleValue = values.get(index);
				row.put(tupleValue.t1, tupleValue.t2[record[index]]);
			}
			results.add(row);
			cartesianBacktracking(values, record, values.size() - 1);
		}
		return results;
	}

	/**
	 * Increments the index at level and carries into the level above when it passes that axis's
	 * length. Level 0 never wraps, and after the final row it is left past the end. The loop in
	 * getCartesianValues stops at rows, so that index is never read.
	 */
	private void cartesianBacktracking(List<Tuple2<String, Object[]>> values, final int[] record, int level) {
		++record[level];
		if (record[level] >= values.get(level).t2.length && level > 0) {
			record[level] = 0;
			cartesianBacktracking(values, record, level - 1);
		}
	}

	/**
	 * Throws a KDBizException for the first value that breaks the property's data type rules; it
	 * returns normally only when every value passes. Any property whose type object is not
	 * FlexVarchar is treated as FlexDecimal.
	 */
	private void checkDimValues(FlexProperty property, Object[] dataValues) {
		Object[] invalidValues = null;
		Object dataTypeObject = property.getDataTypeObject();
		if (dataTypeObject instanceof FlexProperty.FlexVarchar) {
			FlexProperty.FlexVarchar flexVarchar = (FlexProperty.FlexVarchar) dataTypeObject;
			if (flexVarchar.getLength() > 0) {
				// A length of 0 or less means no length limit. Otherwise any value longer than the
				// limit is collected, and the first one is named in the error.
				invalidValues = Arrays.stream(dataValues).filter(x -> x.toString().length() > flexVarchar.getLength()).toArray();
			}
			if (invalidValues != null && invalidValues.length > 0) {
				throw new KDBizException(
						ResManager.loadKDString("%1$s“%2$s”长度不能超过%3$s。", "FlexBatchInputPlugin_1", BOS_FORM_BUSINESS,
								property.getName().getLocaleValue(), invalidValues[0], flexVarchar.getLength()));
			}
		} else {
			FlexProperty.FlexDecimal flexDecimal = (FlexProperty.FlexDecimal) dataTypeObject;
			invalidValues = Arrays.stream(dataValues).filter(x -> {
				try {
					BigDecimal decimal = new BigDecimal(x.toString());
					// The integer part before the decimal point is checked for a leading zero:
					// "007.50" is rejected, while "0.50" passes because its integer part is a
					// single digit.
					String intStr1 = x.toString().split("\\.")[0];
					return decimal.compareTo(flexDecimal.getMax()) > 0
							|| decimal.compareTo(flexDecimal.getMin()) < 0
							|| decimal.scale() != flexDecimal.getScale()
							|| decimal.precision() > flexDecimal.getPrecision()
							|| intStr1.length()>1&&intStr1.startsWith("0");
				} catch (Exception ex) {
					// A value that is not numeric stops the check right away with its own message
					// instead of being collected.
					throw new KDBizException(
							ResManager.loadKDString("%1$s“%2$s”不是数值格式，请重新输入。", "FlexBatchInputPlugin_5", BOS_FORM_BUSINESS,
									property.getName().getLocaleValue(), x.toString()));
				}
			}).toArray();
			if (invalidValues.length > 0) {
				// The first invalid value is parsed again to choose one message. The checks run in
				// this order: range, leading zero, precision, then scale. For example, with scale
				// 2 the value "12.5" fails only on scale, because its scale is 1.
				BigDecimal decimal = new BigDecimal(invalidValues[0].toString());
				String intStr2 = invalidValues[0].toString().split("\\.")[0];
				if (decimal.compareTo(flexDecimal.getMax()) > 0 || decimal.compareTo(flexDecimal.getMin()) < 0) {
					throw new KDBizException(
							ResManager.loadKDString("%1$s“%2$s”不得超出数值范围[%3$s,%4$s]。",
									"FlexBatchInputPlugin_2", BOS_FORM_BUSINESS,
									property.getName().getLocaleValue(), invalidValues[0],
									flexDecimal.getMin().setScale(flexDecimal.getScale()).toString(),
									flexDecimal.getMax().setScale(flexDecimal.getScale()).toString())
					);
				} else if(intStr2.length() > 1 && intStr2.startsWith("0")) {
					throw new KDBizException(ResManager.loadKDString("%1$s“%2$s”不能以0开头。", "FlexBatchInputPlugin_9", BOS_FORM_BUSINESS, property.getName().getLocaleValue(), invalidValues[0]));
				} else if (decimal.precision() > flexDecimal.getPrecision()) {
					throw new KDBizException(
							ResManager.loadKDString("%1$s“%2$s”的整体精度不得超过%3$s。", "FlexBatchInputPlugin_3", BOS_FORM_BUSINESS,
									property.getName().getLocaleValue(), invalidValues[0],
									flexDecimal.getPrecision())
					);
				} else if (decimal.scale() != flexDecimal.getScale()) {
					throw new KDBizException(
							ResManager.loadKDString("%1$s“%2$s”的小数精度必须输入%3$s位。", "FlexBatchInputPlugin_4",
									BOS_FORM_BUSINESS, property.getName().getLocaleValue(), invalidValues[0],
									flexDecimal.getScale())
					);
				}
			}
		}
	}

	/**
	 * Builds one axis per property that has input. Its key has the form
	 * "$$<flexEditKey>__<flexField>", so with flexEditKey "flex" and field "f1" it is
	 * "$$flex__f1", and its values are the trimmed, non-blank text parts or the selected basedata
	 * primary keys. Properties left empty add no axis and so do not multiply the row count. Text
	 * values are checked before they are used.
	 */
	private List<Map<String, Object>> getCombinationData() {
		List<Tuple2<String, Object[]>> values = new ArrayList<>();
		FlexEntityType flexEntityType = getFlexEntityType();
		for (FlexProperty property : flexEntityType.getFlexProperties()) {
			String key = String.format("$$%s__%s", this.flexEditKey, property.getFlexField());
			// 判断value_type：3-简单文本，其余为多选资料
			if (property.getValueType().equals(SIMPLE_VALUE_TYPE)) {
				Object dataObj = this.getModel().getValue(property.getFlexField());
				if (dataObj == null) {
					continue;
				}
				Object[] dataValues = Arrays.stream(dataObj.toString().split(SIMPLE_VALUE_SPLIT)).map(String::trim)
						.filter(StringUtils::isNotBlank).toArray();
				if (dataValues.length > 0) {
					checkDimValues(property, dataValues);
					values.add(new Tuple2(key, dataValues));
				}
			} else {
				DynamicObjectCollection dataObj =
						(DynamicObjectCollection) this.getModel().getValue(property.getFlexField());
				if (dataObj == null || dataObj.size() <= 0) {
					continue;
				}
				values.add(new Tuple2(key,
						dataObj.stream().map(DataEntityBase::getPkValue).toArray()));
			}
		}
		return getCartesianValues(values);
	}

	/**
	 * 按所选值的组合批量保存灵活字段数据，并将数据id返回父页面
	 */
	private void updateEntryData() {
		// 计算笛卡尔积
		List<Map<String, Object>> values = getCombinationData();
		// Null and empty both mean that nothing was selected on any property. The count check runs
		// before anything is saved, so an oversized selection writes no records.
		if (values == null || values.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请至少选择一个值。",
					"FlexBatchInputPlugin_0", BOS_FORM_BUSINESS,new Object[0]));
		} else if (values.size() > MAX_ROW_COUNT) {
			throw new KDBizException(
					ResManager.loadKDString("单次批量录入不得超过%s条数据，请减少选项后再试。",
							"FlexBatchInputPlugin_6", BOS_FORM_BUSINESS, MAX_ROW_COUNT)
			);
		} else {
			FlexEntityType flexEntityType = getFlexEntityType();
			List<Long> dataIds = batchSaveFlexData(flexEntityType, values);
			// The id list follows the order of the combinations and is handed to the parent before
			// this popup closes.
			this.getView().returnDataToParent(dataIds);
			this.getView().close();
		}
	}


	/**
	 * Builds one flex DynamicObject per combination. A key that names a LongProp or TextProp is
	 * set directly. Any other matching property is set through the companion property named key +
	 * "_id", unless the key already contains "__id". Keys with no matching property are skipped,
	 * so their values are silently dropped. The ids are read from the FlexEntireData objects after
	 * the batch save returns.
	 */
	private List<Long> batchSaveFlexData(MainEntityType flexEntityType, List<Map<String, Object>> values) {
		List<FlexEntireData> flexEntireDataList = new ArrayList<>(values.size());
		for (Map<String, Object> value : values) {
			DynamicObject flexObject = new DynamicObject(flexEntityType);
			DataEntityPropertyCollection properties = flexEntityType.getProperties();
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				String originKey = entry.getKey();
				IDataEntityProperty property = properties.get(originKey);
				if (property == null) {
					continue;
				}
				Object dataValue = entry.getValue();
				if (property instanceof LongProp || property instanceof TextProp) {
					//FBASEDATAID_ID或简单文本
					property.setValue(flexObject, dataValue);
				} else {
					String newKey = originKey;
					if (!newKey.contains("__id")) {
						//多选字段
						newKey = originKey + "_id";
					}
					IDataEntityProperty newPproperty = properties.get(newKey);
					if (newPproperty != null) {
						newPproperty.setValue(flexObject, dataValue);
					}
				}
			}
			FlexEntireData flexEntireData = new FlexEntireData();
			flexEntireData.setFlexData(flexEntityType, flexObject);
			flexEntireDataList.add(flexEntireData);
		}
		FlexService.batchSaveFlexData(flexEntityType, flexEntireDataList);
		return flexEntireDataList.stream().map(FlexEntireData::getId).collect(Collectors.toList());
	}

	/**
	 * Scans every client metadata item whose id ends with the given flex field id and reads the
	 * flag under key, turning a Boolean into 1 or 0. Any other flag value must be an Integer. For
	 * each map bit set in the flag, that bit's name is added, and all names are joined with
	 * commas. The result is an empty string when nothing matches.
	 */
	private String getClientMetaValue(Map<Integer, String> map, String key, String id) {
		List<String> list = new ArrayList<>();
		for (Map<String, Object> item : this.flexPropertyMapList) {
			if (!item.get("id").toString().endsWith(id)) {
				continue;
			}
			Object value = item.get(key);
			if (value == null) {
				continue;
			}
			if (value instanceof Boolean) {
				value = (Boolean) value ? 1 : 0;
			}
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				if (((Integer) value & entry.getKey()) == entry.getKey()) {
					list.add(entry.getValue());
				}
			}
		}
		return String.join(",", list);
	}

	/**
	 * Returns the "mi" flag from the nested "item" map of the first metadata item whose id ends
	 * with the given id, or false when no item matches. A matching item must carry that nested map
	 * with a Boolean "mi".
	 */
	private boolean getMustInput(String id) {
		for (Map<String, Object> item : this.flexPropertyMapList) {
			if (!item.get("id").toString().endsWith(id)) {
				continue;
			}
			Map<String, Object> map = (Map<String, Object>) item.get("item");
			return (Boolean) map.get("mi");
		}
		return false;
	}

	/**
	 * Reads the parameters, puts the flex field's display name into the title label, and listens
	 * for the OK button.
	 */
	@Override
	public void initialize() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		initParams(parameter);
		Label label = (Label) this.getControl("labelap");
		label.setText(String.format(ResManager.loadKDString("%s批量录入", "FlexBatchInputPlugin_8", BOS_FORM_BUSINESS,new Object[0]),
				this.flexEditDisplayName));
		Button btn = (Button) this.getControl("btnok");
		btn.addClickListener(this);
	}

	/**
	 * Only the OK button is handled; its click validates the selection and saves it.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key){
			case "btnok":
				updateEntryData();
				break;
			default:
				break;
		}
	}

	/**
	 * The entity type is built even when the parent passed no current value. Text values are
	 * copied as they are. For basedata, the JSON holds a single key that is loaded from cache,
	 * converted first to the main-org variant and then to the version in force on the control
	 * date, and set as a one-element collection. Fields whose value is not found in the cache stay
	 * empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String value = this.flexEditValue;

		FlexEntityType flexEntityType = getFlexEntityType();
		if (StringUtils.isBlank(value)) {
			return;
		}
		Map<String, Object> flexFieldValues = SerializationUtils.fromJsonString(value, Map.class);
		for (FlexProperty property : flexEntityType.getFlexProperties()) {
			String flexField = property.getFlexField();
			if (flexFieldValues.containsKey(flexField)) {
				if (property.getValueType().equals(SIMPLE_VALUE_TYPE)) {
					this.getView().getModel().setValue(property.getFlexField(), flexFieldValues.get(flexField));
					this.getView().updateView(property.getFlexField());
				} else {
					Object flexValue = flexFieldValues.get(flexField);
					String valueSource;
					if (property.getValueType().equals(ASSISTANT_VALUE_TYPE)) {
						valueSource = ASSISTANT_VALUE_SOURCE;
					} else {
						valueSource = property.getValueSource();
					}
					DynamicObjectType sourceType = EntityMetadataCache.getDataEntityType(valueSource);
					DynamicObjectCollection flexFieldData = new DynamicObjectCollection();
					Map<Object, DynamicObject> cacheValues = BusinessDataReader.loadFromCache(new Object[]{flexValue}, sourceType);
					if (cacheValues.size() > 0) {
						Map.Entry<Object, DynamicObject> entry = cacheValues.entrySet().iterator().next();
						Object key = entry.getKey();
						DynamicObject refObj = entry.getValue();
						// 缓存返回的主键与传入值不一致时记录日志
						if (!key.toString().equals(flexValue.toString())) {
							// A key mismatch is only logged; the loaded object is still used.
							log.info(String.format("key not equal,type=%s,entryKey='%s',flexValue='%s'", sourceType.getName(), key, flexValue));
						}
						if (refObj != null) {
							//特殊组织：主业务组织获取值
							DynamicObject refObjByMainOrg = getBaseDataValueByMainOrg(refObj);
							if (refObjByMainOrg != null) {
								refObj = refObjByMainOrg;
							}
							//版本控制拿历史版本值
							DynamicObject refObjByVersionControlDate = getBaseDataByVersionControlDate(refObj);
							if (refObjByVersionControlDate != null) {
								refObj = refObjByVersionControlDate;
							}
							flexFieldData.add(refObj);
							this.getView().getModel().setValue(property.getFlexField(), flexFieldData);
							this.getView().updateView(property.getFlexField());
						}
					}
				}
			}
		}
	}

	/**
	 * initParams must run here as well, because the layout is built from the same parameters. Only
	 * the generated item list is sent, under the id FLEXDIM_PANNEL_KEY, not the panel itself.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		initParams(parameter);
		FlexPanelAp dynamicPanel = createDynamicPanel();
		Map<String, Object> map = new HashMap<>();
		map.put("id", FLEXDIM_PANNEL_KEY);
		map.put("items", dynamicPanel.createControl().get("items"));
		e.getItems().add(map);
	}

	/**
	 * Properties are added to a clone, so the original entity type from the event keeps its own
	 * property set; a failed clone ends the form load with a RuntimeException.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType mainEntityType = e.getOriginalEntityType();
		MainEntityType newEntityType;
		try {
			newEntityType = (MainEntityType) mainEntityType.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
		registerProps(newEntityType);
		e.setNewEntityType(newEntityType);
	}

	/**
	 * Creates the runtime control for the requested key when it names a flex field, and stops
	 * after the first match. Multi-select controls ask the parent page for filters and popup
	 * parameters before each selection, and refresh their own field afterwards.
	 */
	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);
		String key = args.getKey();
		FlexEntityType flexEntityType = getFlexEntityType();
		for (FlexProperty property : flexEntityType.getFlexProperties()) {
			String valueType = property.getValueType();
			String propertyKey = property.getFlexField();
			if (!key.equals(propertyKey)) {
				continue;
			}
			Object o;
			if (valueType.equals(SIMPLE_VALUE_TYPE)) {
				o = new TextEdit();
			} else {
				o = new MulBasedataFlexEdit();
				((MulBasedataFlexEdit) o).setF7MultipleSelect(true);
				((MulBasedataFlexEdit) o).addBeforeF7SelectListener(e -> {
					// Filters come from the parent page at the moment the popup opens, so they
					// reflect the parent's current data.
					List<QFilter> qFilters = getFlexItemFilter(propertyKey);
					if (qFilters.size() > 0) {
						e.setCustomQFilters(qFilters);
					}
					//获取其他弹框参数
					if (e.getFormShowParameter() instanceof ListShowParameter) {
						Map<String, Object> flexItemParameters = getFlexItemParameters(propertyKey);
						if (flexItemParameters != null) {
							ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
							// Existing list filters are cleared only when the parent returned a
							// parameter map; the custom filters set above are kept in a separate
							// place.
							listShowParameter.getListFilterParameter().getQFilters().clear();//清空列表原有过滤条件
							if (flexItemParameters.get(VERSION_CONTROL) != null) {//新旧版本控制
								listShowParameter.setCustomParam(VERSION_CONTROL, String.valueOf(flexItemParameters.get(VERSION_CONTROL)));
							}
							if (flexItemParameters.get(USE_ORG_ID) != null) {//使用组织
								listShowParameter.setUseOrgId(Long.parseLong(String.valueOf(flexItemParameters.get(USE_ORG_ID))));
							}
							if (flexItemParameters.get(USE_ORG_IDS) != null) {//使用组织
								listShowParameter.setUseOrgIds((List) flexItemParameters.get(USE_ORG_IDS));
							}
						}
					}
					if (valueType.equals(ASSISTANT_VALUE_TYPE)) {
						FormShowParameter parameter = e.getFormShowParameter();
						// For assistant data, the assistant type is parsed as a long group id, and
						// the popup caption becomes that group's name when the group can be
						// loaded.
						parameter.setCaption(getGroupName(property.getName().getLocaleValue(), Long.parseLong(property.getAssistantType())));
					}

				});
				((MulBasedataFlexEdit) o)
						.addAfterF7SelectListener(e -> ((MulBasedataFlexEdit) e.getSource()).getView().updateView(propertyKey));
                // A custom display property is applied only when the property defines a display
                // style.
                if(property.getDisplayStyle()!=null){
                    ((MulBasedataFlexEdit) o).setCusDisplayProperty(property.getDisplayStyle().getCusDisplayProperty());
				}
			}
			((FieldEdit) o).setKey(propertyKey);
			((FieldEdit) o).setEntryKey(propertyKey);
			((FieldEdit) o).setView(this.getView());
			// Key and entry key are both the flex field key, so the control binds to the property
			// that registerProps added.
			args.setControl((Control) o);
			break;
		}
	}

	/**
	 * Asks the parent page to run its getFlexItemFilter action for this control through
	 * FormService batchInvokeAction. It then searches the returned action list for an entry whose
	 * "a" equals the actionKey, for example "getFlexItemFilter_f1". The first element of that
	 * entry's "p" is a JSON array of serialized QFilter strings. A showErrMsg entry that has
	 * errorInfo is rethrown as KDException. Any other parsing failure is only logged, and the
	 * filters gathered so far are returned, which may be none.
	 */
	private List<QFilter> getFlexItemFilter(String controlKey) {
		try (EntityTraceSpan span = EntityTracer.create("FlexBatchInput", "getFlexItemFilter", EntityTraceHint.getHintDisLinkAPM())) {
			String actionKey = String.format("getFlexItemFilter_%s", controlKey);
			String requestParams = String.format(
					"[{\"key\":\"%s\",\"methodName\":\"getFlexItemFilter\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
					this.flexEditKey,
					controlKey, actionKey);
			String resultObject = (String) DispatchServiceHelper.invokeBOSService(StringUtils.isBlank(appId) ? "bos" : appId,
					"FormService",
					"batchInvokeAction",
					new Object[]{this.parentPageId, requestParams});

			// Tags are attached only for realtime spans, so the full request and response are
			// recorded just when tracing asks for them.
			if (span.isRealtime()) {
				span.addTag("controlKey", controlKey);
				span.addTag("requestParams", requestParams);
				span.addTag("actionResult", resultObject);
			}

			List<QFilter> qFilters = new ArrayList<>();
			try {
				List<Object> list = (List<Object>) JSONUtils.cast(resultObject, List.class);
				if (list != null && list.size() > 0) {
					for (Object obj : list) {
						LinkedHashMap map = (LinkedHashMap) obj;
						if (map.get("a").equals(actionKey)) {
							ArrayList filters = (ArrayList) map.get("p");
							// Only the first matching action is used; the loop stops right after
							// it.
							List<String> value = (List<String>) JSONUtils.cast(filters.get(0).toString(), List.class);
							value.forEach(x -> qFilters.add(QFilter.fromSerializedString(x)));
							break;
						} else if (map.get("a").equals("showErrMsg") && map.get("p") instanceof List) {
							ArrayList errorMessageList = (ArrayList) map.get("p");
							if(errorMessageList.get(0) instanceof Map){
								Map errorMessageMap = (Map) errorMessageList.get(0);
								if(errorMessageMap.get("errorInfo") != null){
									throw new KDException(
											errorMessageMap.get("errorInfo").toString());
								}
							}
						}
					}
				}
			}catch (KDException e){
				log.error(String.format("getFlexItemFilter error,flexEditKey:%s,controlKey:%s,filterValue:%s", this.flexEditKey, controlKey, resultObject), e);
				throw e;
			} catch (Exception e) {
				log.error(String.format("getFlexItemFilter error,flexEditKey:%s,controlKey:%s,filterValue:%s", this.flexEditKey, controlKey, resultObject), e);
			}
			return qFilters;
		}
	}

	/**
	 * Same round trip as getFlexItemFilter, with an action key that has no underscore, such as
	 * "getFlexItemParametersf1". It returns the first "p" element parsed as a map. The result is
	 * null when no entry matches or parsing fails, and the caller then leaves the popup parameters
	 * alone. showErrMsg entries that have errorInfo are rethrown.
	 */
	private Map<String, Object> getFlexItemParameters(String controlKey) {
		try (EntityTraceSpan span = EntityTracer.create("FlexBatchInput", "getFlexItemParameters", EntityTraceHint.getHintDisLinkAPM())) {
			String actionKey = String.format("getFlexItemParameters%s", controlKey);
			String requestParams = String.format(
					"[{\"key\":\"%s\",\"methodName\":\"getFlexItemParameters\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
					this.flexEditKey,
					controlKey, actionKey);
			String resultObject = (String) DispatchServiceHelper.invokeBOSService(StringUtils.isBlank(appId) ? "bos" : appId,
					"FormService",
					"batchInvokeAction",
					new Object[]{this.parentPageId, requestParams});
			if (span.isRealtime()) {
				span.addTag("controlKey", controlKey);
				span.addTag("requestParams", requestParams);
				span.addTag("actionResult", resultObject);
			}
			Map<String, Object> parameters = null;
			try {
				List<Object> list = (List<Object>) JSONUtils.cast(resultObject, List.class);
				if (list != null && list.size() > 0) {
					for (Object obj : list) {
						LinkedHashMap map = (LinkedHashMap) obj;
						if (map.get("a").equals(actionKey)) {
							ArrayList filters = (ArrayList) map.get("p");
							parameters = (Map<String, Object>) JSONUtils.cast(filters.get(0).toString(), HashMap.class, true);
							break;
						} else if (map.get("a").equals("showErrMsg") && map.get("p") instanceof List) {
							ArrayList errorMessageList = (ArrayList) map.get("p");
							if(errorMessageList.get(0) instanceof Map){
								Map errorMessageMap = (Map) errorMessageList.get(0);
								if(errorMessageMap.get("errorInfo") != null){
									throw new KDException(
											errorMessageMap.get("errorInfo").toString());
								}
							}
						}
					}
				}
			} catch (KDException e) {
				log.error(String.format("getFlexItemParameters error,flexEditKey:%s,controlKey:%s,parameters:%s", this.flexEditKey, controlKey, resultObject), e);
				throw e;
			} catch (Exception e) {
				log.error(String.format("getFlexItemParameters error,flexEditKey:%s,controlKey:%s,parameters:%s", this.flexEditKey, controlKey, resultObject), e);
			}
			return parameters;
		}
	}

	/**
	 * Falls back to the given name when the group is missing from the cache or has no localized
	 * name.
	 */
	private String getGroupName(String name, Long groupId) {
		if (groupId != null) {
			DynamicObject groupObj = CoreBusinessDataServiceHelper.loadSingleFromCache(groupId, FORMID_ASSISTANTDATAGROUP,
					"id, name");
			if (groupObj != null) {
				ILocaleString localeName = groupObj.getLocaleString("name");
				name = localeName != null ? localeName.getLocaleValue() : name;
			}
		}
		return name;
	}

	/**
	 * 获取灵活域基础资料相关引用属性按主组织转换后的值
	 */
	private DynamicObject getBaseDataValueByMainOrg(DynamicObject refObj) {
		// Converts only when per-org basedata is enabled and a main org id was passed. In every
		// other case, including a failed lookup, the input object comes back unchanged.
		if (FlexPersonalService.getFlexPersonalEnable() && refObj != null && StringUtils.isNotEmpty(flexMainOrgId)) {
			Object pkId = FlexPersonalService.getFlexPersonalBasePkId(Long.parseLong(this.flexMainOrgId), refObj);

			BasedataEntityType basedataEntityType = null;
			IDataEntityType dataEntityType = refObj.getDataEntityType();
			if (dataEntityType instanceof BasedataEntityType) {
				basedataEntityType = (BasedataEntityType) dataEntityType;
			}
			if (pkId != null && basedataEntityType != null) {
				Map<Object, DynamicObject> datas = BusinessDataReader.loadFromCache(new Object[] { pkId },
						basedataEntityType, Boolean.FALSE);
				DynamicObject refObjByMainOrg = datas.get(pkId);
				if (refObjByMainOrg != null) {
					return refObjByMainOrg;
				}
			}
		}
		return refObj;
	}

	/**
	 * 获取灵活域基础资料相关引用属性按版本控制日期转换后的值
	 */
	private DynamicObject getBaseDataByVersionControlDate(DynamicObject refObj) {
		// Converts only when name version control is on for the object's entity and a control date
		// was passed. The date must parse as yyyy-MM-dd, and text that doesn't parse ends in a
		// RuntimeException. When no historical version exists, the current object is kept.
		if (refObj != null
				&& NameVersionService.getInstance().enableNameVersionControl(refObj.getDataEntityType().getName())
				&& StringUtils.isNotEmpty(flexVersionControlDate)) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(flexVersionControlDate);
				if (date == null) {
					return refObj;
				}
				DynamicObject refObjByVersionControlDate = NameVersionService.getInstance().
						getNameVersionData(refObj, date);
				if (refObjByVersionControlDate == null) {
					return refObj;
				} else {
					return refObjByVersionControlDate;
				}
			} catch (ParseException ex) {
				throw new RuntimeException(ex);
			}
		} else {
			return refObj;
		}
	}

}
