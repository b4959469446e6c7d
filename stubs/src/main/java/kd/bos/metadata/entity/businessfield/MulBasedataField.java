// Stand-in for the host platform: a multi-select base data field of designer metadata; its editor names the base entity and display property.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.Field;

public class MulBasedataField extends Field<MulBasedataProp> {
    private String displayProp;
    private String baseEntityId;

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("baseEntityId", baseEntityId);
        editor.put("displayProp", displayProp);
        return editor;
    }
}
