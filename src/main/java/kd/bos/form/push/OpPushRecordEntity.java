/*
 * Maps one push delivery log row to T_FRAME_PUSHRECORD on the "sys" route. It covers one message
 * for one receiver, with received, ack, readDetail and ignore flags and audit fields.
 * NotificationMsgHandler creates these rows before sending, and ModalMessagePlugin later updates
 * the flags through PushMessageDao.
 */
package kd.bos.form.push;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 消息日志模型
 */
@DataEntityTypeAttribute(
        tableName = "T_FRAME_PUSHRECORD",
        dbRouteKey = "sys"
)
public class OpPushRecordEntity {

    /**
     * In the batch path, NotificationMsgHandler fills pkid with a generated global long id turned
     * into a string, and it uses the same value as the notification id.
     */
    private String pkid;

    /**
     * 记录ID
     */
    private String id;

    /**
     * 消息ID（消息的唯一标识）
     */
    private long messageId;

    /**
     * 消息的接受者
     */
    private long receiver;

    /**
     * 消息是否已接受
     */
    private boolean received;

    /**
     * 消息确认
     */
    private boolean ack;

    /**
     * 是否已查看详情
     */
    private boolean readDetail;


    /**
     * 是否忽略
     */
    private boolean ignore;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 创建人
     */
    private long creator;

    /**
     * 修改人
     */
    private long modifier;


    @SimplePropertyAttribute(alias = "FPKID", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    /**
     * id is a String, but the column is declared BIGINT, so it must hold digits only.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * messageId is a long, but the column is declared VARCHAR.
     */
    @SimplePropertyAttribute(alias = "FMSGID", dbType = Types.VARCHAR)
    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    @SimplePropertyAttribute(alias = "FRECEIVER", dbType = Types.BIGINT)
    public long getReceiver() {
        return receiver;
    }

    public void setReceiver(long receiver) {
        this.receiver = receiver;
    }

    /**
     * The status flags are stored in CHAR columns.
     */
    @SimplePropertyAttribute(alias = "FRECEIVED", dbType = Types.CHAR)
    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    /**
     * The modal plugin writes the flags as ack/readDetail/ignore: OK gives true/false/false,
     * detail gives true/true/false, and close gives false/false/true.
     */
    @SimplePropertyAttribute(alias = "FACK", dbType = Types.CHAR)
    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    @SimplePropertyAttribute(alias = "FREADDETAIL", dbType = Types.CHAR)
    public boolean isReadDetail() {
        return readDetail;
    }

    public void setReadDetail(boolean readDetail) {
        this.readDetail = readDetail;
    }

    @SimplePropertyAttribute(alias = "FIGNORE", dbType = Types.CHAR)
    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }


    /**
     * The create and modify times are TIMESTAMP columns and stay null until set.
     */
    @SimplePropertyAttribute(alias = "FCREATETIME", dbType = Types.TIMESTAMP)
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @SimplePropertyAttribute(alias = "FMODIFYTIME", dbType = Types.TIMESTAMP)
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * creator and modifier are user ids stored as BIGINT, and they are 0 until set.
     */
    @SimplePropertyAttribute(alias = "FCREATOR", dbType = Types.BIGINT)
    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    @SimplePropertyAttribute(alias = "FMODIFIER", dbType = Types.BIGINT)
    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

}
