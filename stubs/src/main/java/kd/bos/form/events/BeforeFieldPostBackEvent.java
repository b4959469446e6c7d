// Stand-in for the host platform: raised before a value the user typed reaches the model; its source is the field editor; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, int rowIndex, Object value) {
        super(source);
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
