/*
 * Fills a result dialog from show parameters: `title`, an `errorMsg` string or list, an optional
 * `message` subtitle and a `hasMore` flag. Each error text that carries both `msgcode` and `msg`
 * JSON keys is parsed and reduced to its message. A single plain string is stripped of markup up
 * to the first `>` and split on `<br/>`, while plain list items are kept as they are. The
 * `btnmore` button opens a detail form through the parent view and closes this one.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class OperationResultPlugin extends AbstractFormPlugin {
    private static final String BTN_MORE = "btnmore";
    private static final String SUBTITLE="fsubtitle";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{"btnmore"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label viewTitle = (Label)this.getControl("ftitle");
        viewTitle.setText((String)parameter.getCustomParam("title"));
        Object errObj = parameter.getCustomParam("errorMsg");
        // Without `errorMsg` only the title is set; the content, the more button and the subtitle
        // are left as they are.
        if (errObj == null) {
            return;
        } else {
            StringBuilder val = new StringBuilder();
            List<Map<String, Object>> contentList = new ArrayList(1);
            if (errObj instanceof List) {
                List<String> list = (List)errObj;
                for (String text : list) {
                    // A text counts as structured only when it contains both the `"msgcode":` and
                    // `"msg":` key markers; other texts, including null, are appended unchanged,
                    // one per line.
                    if (text != null && text.contains("\"msgcode\":") && text.contains("\"msg\":")) {
                        val.append(this.analysisContent(text, contentList)).append(System.lineSeparator());
                    } else {
                        val.append(text).append(System.lineSeparator());
                    }
                }
            } else {
                String errStr = (String)errObj;
                if (errStr != null && errStr.contains("\"msgcode\":") && errStr.contains("\"msg\":")) {
                    val.append(this.analysisContent(errStr, contentList));
                } else {
                    val.append(this.extractMesage(errStr));
                }
            }

            this.getModel().setValue("content", val.toString());
            // The more button stays visible only when `hasMore` is `Boolean.TRUE`; a missing flag
            // hides it.
            if (Boolean.TRUE != parameter.getCustomParam("hasMore")) {
                this.getView().setVisible(false, new String[]{"btnmore"});
            }

             Label subtitle = (Label)this.getControl(SUBTITLE);
             String message = (String)parameter.getCustomParam("message");
             if(StringUtils.isBlank(message)){
                 this.getView().setVisible(false,new String[]{SUBTITLE});
             }else{
                 this.getView().setVisible(true,new String[]{SUBTITLE});
                 subtitle.setText(message);
             }

        }
    }

    /**
     * Parses the JSON text into a map and returns its `msg`, or an empty string when `msg` is
     * absent. The tenant's `bos.hottips.on` property, unless it equals FALSE ignoring case, also
     * adds `msgcode` and `href` to the entry added to `contentList`.
     */
    private String analysisContent(String text, List<Map<String, Object>> contentList) {
        Map<String, Object> map = new HashMap(5);
        Map<String, String> postMap = (Map)SerializationUtils.fromJsonString(text, Map.class);
        String msgcode = postMap.get("msgcode");
        String msg = postMap.get("msg") == null ? "" : postMap.get("msg");
        String tenantId = RequestContext.get().getTenantId();
        String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
        if (!"FALSE".equalsIgnoreCase(tipsOn)) {
            map.put("msgcode", msgcode);
            map.put("href", postMap.get("href"));
        }

        map.put("msg", msg);
        map.put("detail", msg);
        map.put("messageType", MessageTypes.Default);
        contentList.add(map);
        return msg;
    }

    private String extractMesage(String errStr) {
        // 62 is the char code of `>`. When it is the first character the text is returned whole.
        // When it is absent, `indexOf` gives -1, so the substring starts at 0 and the whole text
        // is split.
        int index = errStr.indexOf(62);
        if (index == 0) {
            return errStr;
        } else {
            String[] splited = StringUtils.substring(errStr, errStr.indexOf(62) + 1).split("<br/>");
            StringBuilder val = new StringBuilder();
            // The first `<br/>` piece starts the result, and the loop adds each following piece
            // before the last one on its own line.
            val.append(splited[0]);

            for(int i = 1; i < splited.length - 1; ++i) {
                val.append(System.lineSeparator());
                val.append(splited[i]);
            }

            return val.toString();
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnmore".equals(((Control)evt.getSource()).getKey())) {
            FormShowParameter param = this.getView().getFormShowParameter();
            IFormView view = this.getView();
            // Only `pkNumbers` and `operateName` are carried over to the detail form.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ide_showoperationresult");
            parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
            parameter.setCustomParam("operateName", param.getCustomParam("operateName"));
            // The detail form is shown by the parent view, fetched without plugins, so it does not
            // depend on this dialog. The parent's actions are sent before this dialog closes.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            parentView.showForm(parameter);
            view.sendFormAction(parentView);
            view.close();
        }

    }
}
