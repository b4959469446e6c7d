// Stand-in for the host platform: the layout of a field editor: lock and visible states, tips, F7 multi-select, and the field it edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.entity.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private boolean quickAddNew = true;
    private boolean fireUpdEvt;
    private String lock;
    private String visible;
    private Tips ctlTips;
    private Field<?> field;
    private boolean f7MultipleSelect;

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public String getLock() {
        return lock;
    }

    public String getVisible() {
        return visible;
    }

    public Field<?> getField() {
        return field;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("qa", quickAddNew);
        map.put("fireupdevt", fireUpdEvt);
        map.put("l", lock);
        map.put("vi", visible);
        map.put("f7multi", f7MultipleSelect);
        if (ctlTips != null) {
            map.put("ctlTips", ctlTips.createTips());
        }
        if (field != null) {
            map.put("item", field.createEditor());
        }
        return map;
    }
}
