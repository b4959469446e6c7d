/*
 * Drives the edit form of a layout scheme through two helper widgets: one holds the basic info
 * (form id and layout id) and one manages the field control entry grid. Both widgets are rebuilt
 * from the basic info whenever a record is created, loaded or copied. Changing the form or layout
 * field rebuilds the control grid. Save and saveandnew first turn the grid into differential
 * control info, and save, enable and disable then clear the cached scheme assignments. The
 * allocation operation validates the record and opens a modal selection form, while values from
 * the default-value dialog come back through closedCallBack.
 */
package kd.bos.form.plugin.layoutscheme.scheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.FieldApInfoUtils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class LayoutSchemeEditPlugin extends AbstractBillPlugIn implements ICloseCallBack, BeforeF7SelectListener, EntryGridColAllCheckedListener {

	private static final String KEY_DEFAULT_VALUE = "defaultvalue_d";
	private static final String OPERATION_ALLOCATION = "allocation";
	private static final String KEY_FORMNUMBER = "formnumber";
	/**
	 * Both widgets stay null until initialize runs, so every handler below relies on the framework
	 * calling initialize first.
	 */
	private LayoutSchemeBasicInfoWidget basicInfo;
	private LayoutSchemeControlEntryWidget controlEntry;

	/**
	 * 界面方案变更缓存
	 */
	public static void removeCache() {
		// Drops the ORM cache entries of BillLayoutSchemeAssignEntity by type, so assignment data
		// cached before a save, enable or disable is not reused.
		IDataEntityType type = OrmUtils.getDataEntityType(BillLayoutSchemeAssignEntity.class);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByDt();
	}

	@Override
	public void initialize() {
		basicInfo = new LayoutSchemeBasicInfoWidget(this.getView(), this.getModel());
		controlEntry = new LayoutSchemeControlEntryWidget(this.getView(), this.getModel());
	}

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(KEY_DEFAULT_VALUE);
		addItemClickListeners("tbmain");
		// The null checks let the plugin run on layouts that lack the form number field or the
		// field control grid.
		BasedataEdit billformid = (BasedataEdit) this.getView().getControl(KEY_FORMNUMBER);
		if (billformid != null) {
			billformid.addBeforeF7SelectListener(this);
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl("fieldcontrolentry_d");
		if (entryGrid != null) {
			entryGrid.addColAllCheckedListener(this);
		}
	}

	@Override
	public void click(EventObject e) {
		Control control = (Control) e.getSource();
		String btnKey = control.getKey();
		if (KEY_DEFAULT_VALUE.equals(btnKey)) {
			// The callback action id is KEY_DEFAULT_VALUE, which closedCallBack matches to route
			// the dialog's result back to the control entry.
			controlEntry.showDefaultValueEditForm(basicInfo.getFormId(), new CloseCallBack(this, KEY_DEFAULT_VALUE));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A null return value, for example when the dialog closes without confirming, is ignored;
		// otherwise the map entry under "value" is posted back to the grid.
		if (KEY_DEFAULT_VALUE.equals(actionId) && null != returnData) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			controlEntry.postBackDefaultValue(data.get("value"));
			return;
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// basicInfo.init must run first because controlEntry.init reads the form and layout ids
		// from it.
		basicInfo.init();
		controlEntry.init(basicInfo.getFormId(), basicInfo.getLayoutId(), true);
	}

	@Override
	public void afterLoadData(EventObject e) {
		basicInfo.init();
		controlEntry.init(basicInfo.getFormId(), basicInfo.getLayoutId(), true);
		// The dirty flag is cleared after the init calls, so values they write do not mark a
		// freshly loaded record as modified.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Repeats the load sequence for a copied record, including resetting the dirty flag.
	 */
	public void afterCopyData(EventObject e) {
		basicInfo.init();
		controlEntry.init(basicInfo.getFormId(), basicInfo.getLayoutId(), true);
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Once a form is chosen the field is locked, and only a "new" operation re-enables it in
		// beforeDoOperation.
		if (this.getModel().getValue(KEY_FORMNUMBER) != null) {
			this.getView().setEnable(Boolean.FALSE, KEY_FORMNUMBER);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		// For save and saveandnew the grid is converted into differential control info before the
		// operation runs, so the stored record reflects the grid.
		List<String> operatorKeys = Arrays.asList(new String[] { "save", "saveandnew" });
		if (operatorKeys.contains(operateKey)) {
			controlEntry.buildDifferentialControlInfo(basicInfo.getFormId(), basicInfo.getLayoutId());
		} else if ("new".equals(operateKey)) {
			this.getView().setEnable(Boolean.TRUE, KEY_FORMNUMBER);//标识新增时重置，以后改变表单时需要重新置灰
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		if (OPERATION_ALLOCATION.equals(operateKey)) {
			String formId = basicInfo.getFormId();
			if (StringUtils.isBlank(formId)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择业务对象。", "LayoutSchemeEditPlugin_0", "bos-form-business", new Object[0]));
				return;
			}
			// A record not yet read from the database has no persisted primary key to allocate, so
			// allocation waits for a save.
			if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
				this.getView().showTipNotification(ResManager.loadKDString("请保存界面方案之后再进行分配。", "LayoutSchemeEditPlugin_2", "bos-form-business", new Object[0]));
				return;
			}
			// An enable value of "0" is the disabled state, which blocks allocation.
			if ("0".equals(this.getModel().getValue("enable"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("该界面方案被禁用，请启用之后再进行分配。", "LayoutSchemeEditPlugin_1", "bos-form-business", new Object[0]));
				return;
			}
			Object layoutSchemeId = this.getModel().getDataEntity().getPkValue();
			// Any gap in the metadata chain gives the fallback org function id, as getOrgFuncId
			// shows.
			String mainOrg = getOrgFuncId(formId);
			String appId = BizAppServiceHelp.getAppIdByFormNum(formId);

			DynamicObject cloud = BizCloudServiceHelp.getBizCloudByAppID(appId);

			// When the app has no cloud, an empty string is passed as cloudId instead of null.
			Object cloudId = cloud == null ? "" : cloud.getPkValue();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bos_selallocationty");
			formShowParameter.setCustomParam("appId", appId);
			formShowParameter.setCustomParam("mainOrg", mainOrg);
			formShowParameter.setCustomParam("formId", formId);
			formShowParameter.setCustomParam("cloudId", cloudId);
			// The schemeName parameter carries the scheme's primary key value.
			formShowParameter.setCustomParam("schemeName", layoutSchemeId);
			this.getView().showForm(formShowParameter);
		} else if ("save".equals(operateKey)) {
			removeCache();
		} else if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
			removeCache();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty prop = e.getProperty();
		if (prop != null && KEY_FORMNUMBER.equalsIgnoreCase(prop.getName())) {
			// Only the form number F7 gets the isAdminCtrl flag; other basedata fields open with
			// their normal parameters.
			e.getFormShowParameter().getCustomParams().put("isAdminCtrl", true);
		}
	}

	private void lockLimitEditCell() {
		// Fetches the full control infos for the current layout and form. When there are none the
		// grid is left as is; otherwise the control entry locks its display fields.
		Map<String, BillTypeControlInfo> ctrlInfos = FieldApInfoUtils.getFullControlInfos(basicInfo.getLayoutId(), basicInfo.getFormId());
		if (ctrlInfos.isEmpty()) {
			return;
		}
		controlEntry.lockDisplayFields(ctrlInfos);
	}

	/**
	 * Walks from form metadata to the main org property and its org function. Each missing step
	 * returns "15": for example, a form whose main org name is blank returns "15" without reading
	 * any property.
	 */
	public String getOrgFuncId(String formId) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
		if (mainEntityType == null) {
			return "15";
		}
		String mainOrg = mainEntityType.getMainOrg();
		if (StringUtils.isBlank(mainOrg)) {
			return "15";
		}
		// The cast assumes the property named as main org is a MainOrgProp.
		MainOrgProp org = (MainOrgProp) mainEntityType.getProperty(mainOrg);
		if (org == null) {
			return "15";
		}
		String orgFuncId = org.getOrgFunc();
		return StringUtils.isBlank(orgFuncId) ? "15" : orgFuncId;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		// A null property becomes an empty name, which matches neither branch, so the event is
		// ignored.
		String name = property == null ? "" : property.getName();
		if (KEY_FORMNUMBER.equals(name)) {
			ChangeData[] changeData = e.getChangeSet();
			Object newValue = changeData[0].getNewValue();
			Object oldValue = changeData[0].getOldValue();
			// Only the first change set entry is checked. Null or unchanged values return early,
			// so reselecting the same form does not rebuild the grid.
			if (newValue == null || newValue.equals(oldValue)) {
				return;
			}
			// basicInfo updates its form and layout ids first, and the grid is then rebuilt from
			// those new ids.
			basicInfo.changeForm();
			controlEntry.changeLayout(basicInfo.getFormId(), basicInfo.getLayoutId());
			return;
		}
		if ("layoutnumber_d".equals(name)) {
			ChangeData[] changeData = e.getChangeSet();
			Object newValue = changeData[0].getNewValue();
			Object oldValue = changeData[0].getOldValue();
			if (newValue == null || newValue.equals(oldValue)) {
				return;
			}
			// The layout change is applied to basicInfo before the grid reloads for the new
			// layout.
			basicInfo.changeLayout(basicInfo.getLayoutId());
			controlEntry.changeLayout(basicInfo.getFormId(), basicInfo.getLayoutId());
			return;
		}
	}

	@Override
	public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
		// The default select-all is always cancelled. When there are no control infos the click
		// does nothing; otherwise the control entry applies the check itself.
		e.setCancel(true);
		Map<String, BillTypeControlInfo> ctrlInfos = FieldApInfoUtils.getFullControlInfos(basicInfo.getLayoutId(), basicInfo.getFormId());
		if (ctrlInfos.isEmpty()) {
			return;
		}
		controlEntry.entryGridColAllChecked(e, ctrlInfos);
	}
}
