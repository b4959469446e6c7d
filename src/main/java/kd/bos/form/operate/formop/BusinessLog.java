/*
 * Opens the audit-log viewer for the bill in the current form, but only once at least one log
 * record exists for it. invokeOperation turns away mobile and list views with a three-second tip
 * and does nothing for any other non-bill view. For a bill view it calls hasRecoreds and then
 * builds a modal form. hasRecoreds searches bos_aduit_log_new first and falls back to
 * bos_aduit_log_view. A hit in the first source sets isFromEs, which invokeOperation reads
 * afterwards, so the check must run before the parameters are built.
 */
package kd.bos.form.operate.formop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.list.IListView;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务日志
 *
 */
public class BusinessLog extends DefaultBillFormOperate {

	/**
	 * Starts false and is only ever set to true, by hasRecoreds when bos_aduit_log_new returns a
	 * row.
	 */
	private boolean isFromEs = false;
	private static final String MODIFYBILLID = "modifybillid";

	@Override
	protected boolean existPKId(final Object pkValue) {
		return true;
	}

	@Override
	protected OperationResult invokeOperation() {
		if (this.getView() instanceof IMobileView) {// 移动端不支持操作
			this.getView().showTipNotification(
					ResManager.loadKDString("操作不支持移动端。", "BusinessLog_3", "bos-form-business", new Object[0]), 3000);
			return null;
		}

		else if (this.getView() instanceof IListView) {// 列表仅支持表单查询日志
			this.getView().showTipNotification(
					ResManager.loadKDString("仅支持在表单查询日志。", "BusinessLog_4", "bos-form-business", new Object[0]), 3000);
			return null;
		}

		else if (!(this.getView() instanceof IBillView)) {
			return null;
		}

		// The model's primary key must be non-null here, since its string form is passed to the
		// viewer as modifybillid.
		final String modifybillid = ((IBillModel) this.getView().getModel()).getPKValue().toString();

		if (!hasRecoreds()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("未能查询到日志记录。", "BusinessLog_0", "bos-form-business", new Object[0]),
							3000);
			return null;
		}

		final FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_aduit_operation_view");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("bizobj", this.getEntityId());
		// Only a hit in bos_aduit_log_new adds aduitLog=esAduitLog; otherwise the viewer gets just
		// bizobj and modifybillid.
		if (isFromEs) {
			parameter.setCustomParam("aduitLog", "esAduitLog");
		}
		parameter.setCustomParam("modifybillid", modifybillid);
		this.getView().showForm(parameter);

		return null;
	}

	private boolean hasRecoreds() {
		final String modifybillid = ((IBillModel) this.getView().getModel()).getPKValue().toString();

		final LogORM logOrm = LogORM.create();
		final List<QFilter> qFilterList = new ArrayList<>(8);
		qFilterList.add(new QFilter("bizobjnumber", "=", getEntityId()));
		// Matches the bare key and the key with a '+' or '-' suffix, so for key 1001 the values
		// "1001", "1001+" and "1001-" all count.
		qFilterList.add(new QFilter("modifybillid", "in",
				new String[] { modifybillid, modifybillid + '+', modifybillid + '-' }));

		DynamicObject dObj = this.getView().getModel().getDataEntity();
		if (dObj != null) {
			MainEntityType entityType = (MainEntityType) this.getView().getModel().getDataEntityType();
			ICreateTimeProperty createTimeProperty = entityType.getCreateTimeProperty();
			if (createTimeProperty != null) {
				Object createValue = createTimeProperty.getValue(dObj);
				if (createValue instanceof Date) {
					// Widens the window by ten seconds on each side: a bill created at 12:00:00
					// and last modified at 12:05:00 matches log dates from 11:59:50 to 12:05:10.
					// Either bound is skipped when its property is missing or its value is not a
					// Date.
					Date from = new Date(((Date) createValue).getTime() - 10000);
					qFilterList.add(new QFilter("opdate", ">=", from));
				}
			}
			IModifyTimeProperty modifyTimeProperty = entityType.getModifyTimeProperty();
			if (modifyTimeProperty != null) {
				Object modifyValue = modifyTimeProperty.getValue(dObj);
				if (modifyValue instanceof Date) {
					Date to = new Date(((Date) modifyValue).getTime() + 10000);
					qFilterList.add(new QFilter("opdate", "<=", to));
				}
			}
		}
		final DynamicObjectCollection col = logOrm.query("bos_aduit_log_new", "id",
				qFilterList.toArray(new QFilter[0]), 1, 0);
		// Any row here is enough; the first source wins and the fallback is not queried.
		if (!col.isEmpty()) {
			isFromEs = true;
			return true;
		} else {
			final List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("bizobj", "=", this.getEntityId()));
			qFilters.add(new QFilter("modifybillid", "in",
					new String[] { modifybillid, modifybillid + '+', modifybillid + '-' }));
			// The fallback filters only by entity and key, without the time window.
			final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_aduit_log_view",
					"username,optime,modifybillid,modifycontent_tag", qFilters.toArray(new QFilter[0]), "optime desc");

			if (dynamicObjects.length > 0) {
				return true;
			}
		}
		return false;
	}
}
