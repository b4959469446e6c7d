/*
 * Opens the list view of the bill form currently shown, using the display style named by the
 * operation's showtype parameter. invokeOperation returns null on every path, whether it opened
 * the list or stopped early with a tip.
 */
package kd.bos.form.operate;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 调用列表操作插件
 *
 */
public class CallList extends DefaultDynamicFormOperate {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	/**
	 * 从单据打开其列表
	 */
	@Override
	protected OperationResult invokeOperation() {
		// showtype must be a numeric string, because Integer.parseInt throws on any other
		// non-blank text.
		String showType = (String) getParameter().get("showtype");

		// 仅单据视图支持调用列表
		if (!(getView() instanceof IBillView)) {
			return null;
		}

		// 移动端暂不支持调用列表
		if (getView() instanceof IMobileView) {
			getView().showTipNotification(
					ResManager.loadKDString("移动端暂不支持调用列表。", "CallList_1", BOS_FORM_BUSINESS, new Object[0]));
			return null;
		}

		if (StringUtils.isBlank(showType)) {
			// 操作上的参数“展示风格”未设置。
			getView().showTipNotification(
					ResManager.loadKDString("操作上的参数“展示风格”未设置。", "CallList_0", BOS_FORM_BUSINESS, new Object[0]));
			return null;
		}

		ListShowParameter parameter = new ListShowParameter();
		// The list is bound to the current bill's form id and takes the current view's target key,
		// so it opens in the same container.
		parameter.setBillFormId(getView().getFormShowParameter().getFormId());
		parameter.getOpenStyle().setShowType(ShowType.forValue(Integer.parseInt(showType)));
		FormShowParameter showParameter = getView().getFormShowParameter();
		if (showParameter != null) {
			OpenStyle openStyle = showParameter.getOpenStyle();
			if (openStyle != null) {
				parameter.getOpenStyle().setTargetKey(openStyle.getTargetKey());
			}
		}
		getView().showForm(parameter);
		return null;
	}
	
	@Override
	protected void afterOperationClose(OperationResult result) {
		super.afterOperationClose(result);
	}

	/**
	 * The operation needs no rows to be selected before it runs.
	 */
	public boolean needSelectData() {
		return false;
	}

}
