/*
 * Runs a dialog for editing a list of filter values as multi-line text, one value per line. On
 * open, the `params` list is joined into `content_tag`. OK checks the line count against a
 * configurable maximum, returns the text to the parent and marks `operateType`, then closes. Any
 * other close (cancel or the window close) finds `operateType` unset in `beforeClosed` and returns
 * the original `params` as text, so the parent always receives a value.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.ListSysPublicParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MultiTextDialogPlugin extends AbstractFormPlugin
{

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Both buttons report to this plugin's `click`, which only acts on `btnok`; cancel just
        // closes, and the original value is returned through `beforeClosed`.
        Button btnok = (Button)getView().getControl("btnok");
        btnok.addClickListener(this);
        Button btncancel = (Button)getView().getControl("btncancel");
        btncancel.addClickListener(this);
    }

    public void beforeClosed(BeforeClosedEvent e)
    {
        // `operateType` is set only by the OK path, which has already returned the edited text, so
        // this branch covers every other way of closing.
        Object operationType = getView().getFormShowParameter().getCustomParam("operateType");
        if(operationType == null)
        {
            Object value = getView().getFormShowParameter().getCustomParam("params");
            value = convertArrayToMultiValue(value);
            getView().returnDataToParent(value);
        }
    }

    @Override
    public void click(EventObject evt)
    {
        Button btn = (Button)evt.getSource();
        if(btn.getKey().equalsIgnoreCase("btnok"))
        {
            Object value = getModel().getValue("content_tag");
            // Blank content skips the limit check and is returned to the parent as is.
            if(StringUtils.isNotBlank(value))
            {
                // Java's `split` drops trailing empty strings, so trailing newlines do not count
                // toward the limit.
                String split[] = value.toString().split("\\n");
                Map maxcountforfiltertextfieldMap = (Map)ListSysPublicParameter.loadCustom("maxcountforfiltertextfield");
                // The limit defaults to 10000; any exception while reading or parsing the
                // parameter is logged and leaves that default in place.
                int maxcountforfiltertextfield = 10000;
                try
                {
                    maxcountforfiltertextfield = Integer.parseInt((String)maxcountforfiltertextfieldMap.getOrDefault("maxcountforfiltertextfield", "10000"));
                }
                catch(Exception ex)
                {
                	log.info(ex.getCause() != null ? ex.getCause().toString() : ex.getMessage());
                }
                // For example, 10001 lines against the default limit shows the error and keeps the
                // dialog open.
                if(split.length > maxcountforfiltertextfield)
                {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("\u4ec5\u652f\u6301\u6700\u5927%s\u6761\u8fc7\u6ee4\u503c\uff0c\u8bf7\u5220\u9664\u90e8\u5206\u6570\u636e\u3002", "MultiTextDialogPlugin_0", "bos-form-business", new Object[0]), new Object[] {
                        Integer.valueOf(maxcountforfiltertextfield)
                    }));
                    return;
                }
            }
            getView().returnDataToParent(value);
            // Must be set before `close()` so that `beforeClosed` does not overwrite the result
            // with the original parameter.
            getView().getFormShowParameter().setCustomParam("operateType", "btnok");
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        Object value = getView().getFormShowParameter().getCustomParam("params");
        value = convertArrayToMultiValue(value);
        getModel().setValue("content_tag", value);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	private Object convertArrayToMultiValue(Object value)
    {
        if(value == null || "".equals(value.toString().trim()))
        {
            return null;
        } else
        {
            List<Object> list = (List)value;
            final StringBuilder sb = new StringBuilder();
            list.parallelStream().forEachOrdered(object -> {
                sb.append(object).append("\n");
            });
            value = sb.toString().trim();
            return value;
        }
    }

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String CONTENT = "content_tag";
    private static final Log log = LogFactory.getLog(MultiTextDialogPlugin.class);
}
