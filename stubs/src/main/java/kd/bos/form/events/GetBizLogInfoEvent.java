// Stand-in for the host platform: the user asks for a field's change history; the source is the field's editor.
package kd.bos.form.events;

import java.util.EventObject;

public class GetBizLogInfoEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Integer rowIndex;

    public GetBizLogInfoEvent(Object source, Integer rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    /** The entry row of the field, for a field of an entry. */
    public Integer getRowIndex() {
        return rowIndex;
    }
}
