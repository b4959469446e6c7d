// Stand-in for the host platform: the editor of a flex field; its dimensions live in a flex model of their own.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;

public class FlexEdit extends FieldEdit {
    private IDataModel flexModel;

    public FlexEdit(String key) {
        super(key);
    }

    public IDataModel getFlexModel() {
        return flexModel;
    }
}
