// Stand-in for the host platform: the main entity of a bill, with its bill-number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo = "billno";
    private String billTypePara;

    public BillEntityType(String name) {
        super(name);
    }

    private String billType;
    private String billStatus;

    /** The bill-type field, or null. */
    public String getBillType() {
        return billType;
    }

    /** The bill-status field, or null. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillTypePara() {
        return billTypePara;
    }

    public void setBillTypePara(String billTypePara) {
        this.billTypePara = billTypePara;
    }
}
