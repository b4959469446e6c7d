// Stand-in for the host platform: one field of a user's field configuration: key, name, order and hide flag.
package kd.bos.entity.operate;

import java.io.Serializable;

public class FieldConfigRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private String fieldName;
    private Integer seq;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
