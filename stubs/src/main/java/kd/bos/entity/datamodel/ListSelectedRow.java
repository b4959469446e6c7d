// Stand-in for the host platform: a row selected in a list: the bill's key, number, main org and status.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object primaryKeyValue;
    private String billNo;
    private String number;
    private Long mainOrgId = 0L;
    private String billStatus;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNumber() {
        return number;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
