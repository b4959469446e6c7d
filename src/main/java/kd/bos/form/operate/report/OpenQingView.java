/*
 * Opens the report light-analysis page in a new main tab and passes on the data provider it should
 * use.
 */
package kd.bos.form.operate.report;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;

/**
 * 查看数据的轻分析视图
 */
public class OpenQingView extends DefaultDynamicFormOperate {

	@Override
	public OperationResult invokeOperation() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("ide_reportqingview"); // 前端跳转页面
		fsp.setCaption(ResManager.loadKDString("报表轻分析视图", "OpenQingView_0", "bos-form-business", new Object[0]));
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fsp.setHasRight(true);

		// A missing or blank value operation parameter falls back to the default report Qing data
		// provider class name, so the page always receives a non-empty value.
		Object value =  this.getParameter().get("value");
		
		if (value == null || StringUtils.isBlank(value.toString())) {
			value = "kd.bos.mvc.report.qing.ReportQingDataProvider";
		}
		fsp.setCustomParam("value", value);
		getView().showForm(fsp);
		
		return null;
	}
	
}
