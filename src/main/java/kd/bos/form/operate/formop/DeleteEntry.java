/*
 * Deletes the selected rows of an entry grid after running the operation in validation-only mode
 * against the current data. invokeOperation clears the page's attachment cache for the entry and
 * pauses row selection in the affected grids. It then fills the operation option with the entry
 * key, parent row, row indexes and validation level, and lets the base operation run.
 * callFormOperate is overridden to run the operation in-process on the current data entity.
 * Validation errors stop the deletion and return the result; otherwise the rows are removed and
 * row selection resumes.
 */
package kd.bos.form.operate.formop;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.interaction.InteractionHandler;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.IAttachmentOperateService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * FormOperate - 删除分录
 * 
 */
@ScriptDeprecated
@SdkPublic
public class DeleteEntry extends EntryGridOperate {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String AFTER_DEL_ROW_FOCUS = "AfterDelRowFocus";
	private static final String LOST_FOCUS = "lostFocus";
	private static final IAttachmentOperateService attachmentOperateService = (IAttachmentOperateService) ServiceFactory
			.getService(IAttachmentOperateService.class);
	/**
	 * Read from the operation metadata's successMsg; when it is null or blank, a default message
	 * is built from the operation name.
	 */
	private LocaleString successMsg;
	private String levelId;

	public LocaleString getSuccessMsg() {
		return successMsg;
	}

	@Override
	public void initialize(Map<String, Object> opMeta) {
		super.initialize(opMeta);
		this.successMsg = this.LocaleFromOpMeta(opMeta, "successMsg");
		Object validations = opMeta.get("validations");
		if (validations instanceof List) {
			List<Object> validationList = (List<Object>) validations;
			if (validationList.size() > 0) {
				// Only the first validation's levelId is used; if that map has no levelId, the
				// field becomes the text "null".
				levelId = String.valueOf(((HashMap) validationList.get(0)).get("levelId"));
			}
		}
	}

	@Override
	public OperationResult invokeOperation() {

		String entryKey = this.getEntryKey();
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		int[] rowIndexs = proxy.getEntryState(this.getEntryKey()).getSelectedRows();
		attachmentOperateService.deleteAttachCache(getPageId(), entryKey);

		List<AbstractGrid> relatedGrid = this.getRelatedGrid();
		beginSelectRow(relatedGrid);

		EntryProp entryProp = (EntryProp) this.getView().getModel().getDataEntityType().findProperty(entryKey);

		this.getOption().setVariableValue("entrykey", entryKey);
		// For a sub-entry this is the current row of its parent entry; for a top-level entry it is
		// -1.
		this.getOption().setVariableValue("parentindex",
				String.valueOf((entryProp instanceof SubEntryProp)
						? this.getView().getModel().getEntryCurrentRowIndex(entryProp.getParent().getName())
						: -1));
		// Row indexes are passed as text, so selected rows 0 and 2 become "[0, 2]".
		this.getOption().setVariableValue("rowindex", Arrays.toString(rowIndexs));
		this.getOption().setVariableValue("onlyvalidate", "true");//仅进行校验
		this.getOption().setVariableValue("levelid", levelId);
		OperationResult operationResult = super.invokeOperation();

		if (operationResult != null) {
			ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
			if (validateResultCollection != null) {
				// Any validation error stops here, before any row is deleted.
				if (validateResultCollection.errorSize() != 0) {
					return operationResult;
				}
			}
		}

		this.getView().getModel().deleteEntryRows(entryKey, rowIndexs);

		endSelectRow(relatedGrid);

		return null;
	}

	@Override
	protected boolean isNeedSelectRows() {
		return true;
	}

	private void beginSelectRow(List<AbstractGrid> relatedGrid) {
		for (AbstractGrid grid : relatedGrid) {
			if (!(grid instanceof EntryGrid)) {
				continue;
			}
			if (stopSelectRow((EntryGrid) grid)) {
				((EntryGrid) grid).setStopSelectRow(true);
			}
		}

	}

	private void endSelectRow(List<AbstractGrid> relatedGrid) {
		for (AbstractGrid grid : relatedGrid) {
			if (!(grid instanceof EntryGrid)) {
				continue;
			}
			if (stopSelectRow((EntryGrid) grid)) {
				((EntryGrid) grid).setStopSelectRow(false);
				// For a paused grid, the entry's current row is reset to 0 and the grid's
				// selection is cleared with -1.
				this.getView().getModel().setEntryCurrentRowIndex(getEntryKey(), 0);
				grid.selectRows(-1);
			}
		}
	}

	private boolean stopSelectRow(EntryGrid entryGrid) {
		// The lostFocus parameter forces the pause for every entry grid, even in server filter
		// mode.
		if (LOST_FOCUS.equals(this.getParameter().get(AFTER_DEL_ROW_FOCUS))) {
			return true;
		}
		// 服务端过滤模式下不停止选中行
		if (entryGrid.isServerFilterModle()) {
			return false;
		}
		Map<String, Object> entryFilterStatus = entryGrid.getEntryState().getEntryFilterStatus();
		// 分录存在过滤时停止选中行
		return entryFilterStatus.get("hasFilter") == null ? false : (Boolean) entryFilterStatus.get("hasFilter");
	}

	@Override
	protected OperationResult callFormOperate() {
		// local call need pass new dy(with change)
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		// Runs in the current process with the option variables set by invokeOperation, so the
		// validation-only settings travel with it.
		OperationServiceImpl operationService = new OperationServiceImpl();
		OperationResult opResult = operationService.localInvokeOperation(this.getOperateKey(),
				new DynamicObject[] { dataEntity }, this.getOption());
		return opResult;
	}

	@Override
	protected void afterOperationClose(OperationResult opResult) {
		if (opResult != null) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("validationwarn", this);
			// The result goes to InteractionHandler with a confirm callback named "validationwarn"
			// that points back at this operation.
			InteractionHandler.doInteraction(this.getView(), opResult, this.getOption(), confirmCallBacks);
			if (this.isShowMessage(opResult)) {
				// The short success notification is used only for a clean result: success, no
				// error or validation info, and a blank message. Anything else opens the full
				// operation result.
				if (opResult.isSuccess() && opResult.getAllErrorOrValidateInfo().isEmpty()
						&& StringUtils.isBlank(opResult.getMessage())) {
					showSuccessMessage(opResult);
				} else {
					this.getView().showOperationResult(opResult, this.getOperateName().toString());
				}

			}
		}
	}

	/**
	 * 是否显示操作成功的消息提示,判断顺序：operationResult的showmessage为false->不显示，为true->变量isshowmessage优先其次默认为true
	 * 插件中可以设置operationResult的showmessage和option变量isshowmessage，operationResult优先级最高
	 */
	protected boolean isShowMessage(OperationResult operationResult) {
		if (operationResult != null && !operationResult.isShowMessage()) {
			return false;
		}else{
			RefObject<String> opValue = new RefObject<>();
			if(this.getOption().tryGetVariableValue("isshowmessage", opValue)) {
				// Any option value other than "true", ignoring case, turns the message off.
				return Boolean.parseBoolean(opValue.getValue());
			}
		}
		return true;
	}

	/**
	 * 后续操作为close且存在父页面时，在父页面显示成功提示
	 */
	protected void showSuccessMessage(OperationResult operationResult) {
		String nextOperationKey = (String) this.getParameter().get("afterOperation");
		IFormView view = this.getView();
		boolean showInParentView = false;
		if (StringUtils.equalsIgnoreCase("close", nextOperationKey)
				&& StringUtils.isNotBlank(this.getView().getFormShowParameter().getParentPageId())) {
			view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			showInParentView = true;
			// Falls back to this view, without forwarding to a parent, when the parent page cannot
			// be found.
			if (view == null) {
				view = this.getView();
				showInParentView = false;
			}
		}
		String msg = getShowSuccessMsg(operationResult);
		view.showSuccessNotification(msg);
		if(showInParentView){
			// The view is handed to sendFormAction only when the notification went to the parent
			// view.
			this.getView().sendFormAction(view);
		}
	}

	protected String getShowSuccessMsg(OperationResult operationResult) {
		if (this.getSuccessMsg() == null || StringUtils.isBlank(this.getSuccessMsg().toString())) {
			// With no configured message, the text is the localized "%s成功。" pattern with the
			// operation name filled in.
			return String.format(
					ResManager.loadKDString("%s成功。", "DeleteEntry_0", BOS_FORM_BUSINESS, new Object[0]),
					this.getOperateName().toString());
		} else {
			return this.getSuccessMsg().toString();
		}
	}
}
