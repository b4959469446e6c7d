/*
 * Maps one trigger condition of a push message, a form number with an operation key and app
 * number, to the T_FRAME_OPPUSHCONDITION table of the "sys" route. OpPushMsgEntity holds these
 * rows as its opConditions collection.
 */
package kd.bos.form.push;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(
        tableName = "T_FRAME_OPPUSHCONDITION",
        dbRouteKey = "sys"
)
public class OpConditionEntry {

    /**
     * pkId is the primary key (FPKID). fid is stored in FID, the same column name that
     * OpPushMsgEntity uses for its own key.
     */
    private String pkId;
    private String fid;
    private int seq;

    /**
     * 表单编码
     */
    private String formNumber;
    /**
     * 操作标识
     */
    private String opKey;
    /**
     * 隶属应用
     */
    private String appNumber;


    @SimplePropertyAttribute(alias = "FPKID", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    @SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR)
    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    /**
     * The Java type is int, but the column is declared BIGINT, so values must stay within int
     * range when read back.
     */
    @SimplePropertyAttribute(alias = "FSEQ", dbType = Types.BIGINT)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * These three strings are stored as plain VARCHAR columns with no checks in this class.
     */
    @SimplePropertyAttribute(alias = "FFORMNUMBER", dbType = Types.VARCHAR)
    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    @SimplePropertyAttribute(alias = "FOPKEY", dbType = Types.VARCHAR)
    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    @SimplePropertyAttribute(alias = "FAPPNUMBER", dbType = Types.VARCHAR)
    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }
}
