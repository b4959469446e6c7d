/*
 * Shows a pushed message in a modal dialog and records how the current user closed it.
 * afterCreateNewData fills the title field and the HTML message control from the form's custom
 * parameters, and hides the detail button when no url was passed. click turns the pressed button
 * into ack, readDetail and ignore flags. It writes them to the push record named by the "recordId"
 * custom parameter through PushMessageDao, then marks that id read for the current user in the
 * message center service.
 */
package kd.bos.form.push;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 模态对话框消息显示插件
 */
public class ModalMessagePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ModalMessagePlugin.class);

    private static final String BTN_DETAIL = "bar_detail";
    private static final String BTN_OK = "bar_ok";
    private static final String BTN_CLOSE = "bar_close";
    private static final String MSG_PK = "pkId";
    private static final String MSG_MODAL = "msg_notice_modal";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() would never receive events from the detail, OK and
        // close buttons.
        this.addClickListeners(BTN_DETAIL, BTN_OK, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object url=params.get("url");
        // With no url the detail button would have nothing to open, so it is hidden.
        if(StringUtils.isBlank(url))
        {
        	 this.getView().setVisible(Boolean.FALSE, new String[]{BTN_DETAIL});
        }
        Object message=params.get("message");
		Object title=params.get("title");
        // A missing title or message parameter leaves the form's default value in place.
        if(title!=null) {
			this.getModel().setValue("title", title);
		}
		if(message!=null) {
			Html htmlMsg=this.getView().getControl("message");
			htmlMsg.setConent(message.toString());
		}
      	   
    }

    /**
     * 处理按钮点击：更新推送记录状态并标记消息已读
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // The defaults describe the OK button: acknowledged, not ignored, detail not read. For
        // close the flags become ack=false, readDetail=false, ignore=true.
        boolean ack = true, ignore = false, readDetail = false;
        switch (key) {
            case BTN_DETAIL:
                this.openUrl();
                // Only the detail button closes the view inside this method.
                this.getView().close();
                readDetail = true;
                break;
            case BTN_CLOSE:
                ack = false;
                ignore = true;
                break;
            case BTN_OK:
            default:
                break;
        }

        try {
            PushMessageDao dao = new PushMessageDao();
            Object recordId = this.getView().getFormShowParameter().getCustomParam("recordId");
            // The record status is written only when a recordId parameter was passed.
            if (StringUtils.isNotBlank(recordId)) {
                dao.updateRecordStatus(recordId.toString(), ack, readDetail, ignore);
            }
			List<Long> userIds=new ArrayList<>(1);
			userIds.add(RequestContext.get().getCurrUserId());
			IMessageCenterService messageCenterService=(IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
			// The push record id is parsed as a long and used as the message id whose read state
			// is set. This runs for every button, OK and close included.
			if (StringUtils.isNotBlank(recordId)) {
				messageCenterService.setMsgReadState(Long.parseLong(recordId.toString()),userIds);
			}
        } catch (Exception e) {
        	// Any failure while updating the record or the read state is logged and not rethrown,
        	// so the click itself does not fail.
        	log.error(e);
        }

    }

    private void openUrl() {
        // The url is read again from the custom parameters, and a view is opened only when it is
        // non-empty.
        String url = (String) this.getView().getFormShowParameter().getCustomParam("url");
        if (StringUtils.isNotEmpty(url)) {
            this.getView().openUrl(url);
        }
    }

}
