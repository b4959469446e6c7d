/*
 * Base plugin for mobile F7 lists. It reads the multi-select and must-input flags from a
 * ListShowParameter and shows, in label lbsel, the number of distinct selected primary keys,
 * refreshed on every row click. The confirm button returns the lookup data, and single-select
 * lists hide the flexsel panel.
 */
package kd.bos.form.plugin.list;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AbstractMobF7Plugin extends AbstractMobListPlugin {

	/**
	 * The flag helpers and changeConfirmStatus all read through this hook, so a subclass can point
	 * them at another view.
	 */
	protected IFormView getInterView() {
		return this.getView();
	}

	protected boolean isMultiSelect() {
		boolean isMultiSelect = false;
		IFormView interView = this.getInterView();
		// Any other show parameter type yields false.
		if (interView.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) interView.getFormShowParameter();
			isMultiSelect = listShowParameter.isMultiSelect();
		}
		return isMultiSelect;
	}

	protected boolean isMustInput() {
		boolean isMustInput = false;
		IFormView interView = this.getInterView();
		if (interView.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) interView.getFormShowParameter();
			isMustInput = listShowParameter.isMustInput();
		}
		return isMustInput;
	}

	protected boolean hasSelectedRows() {
		// Assumes the inter view is an IListView; the cast fails otherwise.
		return !((IListView) getInterView()).getSelectedRows().isEmpty();
	}

	@Override
	public void afterBindData(EventObject e) {
		if (!this.isMultiSelect()) {
			// In single-select mode the selection count panel is hidden, and lbsel and billlistap
			// are not read.
			this.getView().setVisible(false, "flexsel");
		} else {
			Label lbsel = (Label) this.getControl("lbsel");
			BillList billList = (BillList) this.getControl("billlistap");
			lbsel.setText(String.format("%s", getSelectSize(billList.getSelectedRows())));
		}
		super.afterBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		// The controls are final so the anonymous listeners can capture them. The row listener
		// assumes lbsel exists whenever billlistap does.
		final BillList billList = (BillList) this.getControl("billlistap");
		final Label lbsel = (Label) this.getControl("lbsel");
		if (billList != null) {
			billList.addListRowClickListener(new ListRowClickListener() {

				public void listRowClick(ListRowClickEvent evt) {
					lbsel.setText(String.format("%s", getSelectSize(billList.getSelectedRows())));
				}
			});
		}
		Button confirm = (Button) this.getControl("confirm");
		if (confirm != null) {
			confirm.addClickListener(new ClickListener() {

				public void click(EventObject evt) {
					((IListView) getView()).returnLookupData();
				}
			});
		}
		super.registerListener(e);
	}

	protected void changeConfirmStatus(String name) {
		// Only applies to must-input lists: the named control is disabled while nothing is
		// selected and enabled once a row is.
		if (this.isMustInput()) {
			IFormView interView = this.getInterView();
			if (!hasSelectedRows()) {
				interView.setEnable(Boolean.valueOf(false), new String[] { name });
			} else {
				interView.setEnable(Boolean.valueOf(true), new String[] { name });
			}
		}
	}

	long getSelectSize(ListSelectedRowCollection selectedRows) {
		if (selectedRows == null || selectedRows.isEmpty())
			return 0;
		else {
			// Counting distinct primary keys makes entry rows of one bill count once. For example,
			// three selected rows from two bills give 2.
			return selectedRows.stream().map(row -> {
				return row.getPrimaryKeyValue(); // 处理分录情况
			}).distinct().count();
		}

	}
}
