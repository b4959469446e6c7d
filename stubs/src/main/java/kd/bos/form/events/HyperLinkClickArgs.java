// Stand-in for the host platform: a click on a hyperlink cell; a plug-in may cancel the default handling.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Object pkId;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, Object pkId) {
        super(source);
        this.fieldName = fieldName;
        this.pkId = pkId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
