/*
 * Maps a configured push message to T_FRAME_OPPUSHMSG on the "sys" route. It carries delivery
 * settings, a validity period and audit fields. Its two child collections are opConditions
 * (OpConditionEntry rows) and localeEntitys (OpPushMsgEntityL rows with per-locale title and
 * content). The annotations on the getters tell the data-entity layer which column and SQL type
 * each property uses.
 */
package kd.bos.form.push;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 后台消息体模型
 */
@DataEntityTypeAttribute(
        tableName = "T_FRAME_OPPUSHMSG",
        dbRouteKey = "sys"
)
public class OpPushMsgEntity {

    /**
     * 消息ID
     */
    private String id;

    /**
     * 消息类型
     */
    private String type;

    /**
     * 消息通知类型
     */
    private String notifyType;

    /**
     * 定时消息规则描述
     */
    private String schconfig;

    /**
     * 访问的url
     */
    private String url;

    /**
     * 动态参数
     */
    private String extdata;

    /**
     * 所属应用
     */
    private String bizApp;

    /**
     * 所有人可见
     */
    private boolean toAll;

    /**
     * 是否启用状态
     */
    private boolean enable;

    /**
     * 是否重复消息
     */
    private boolean repeat;


    /**
     * 重试策略
     */
    private long retrystrategy;

    /**
     * 消息公告id
     */
    private long msgCenterId;

    /**
     * 触发条件
     */
    private List<OpConditionEntry> opConditions;

    /**
     * Per-locale title and content rows. This class itself holds no title or content.
     */
    private List<OpPushMsgEntityL> localeEntitys;

    /**
     * 有效期开始
     */
    private Date startTime;

    /**
     * 有效期结束
     */
    private Date endTime;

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

    /**
     * Both lists start empty and non-null, so callers can add to them at once. All four dates
     * start at construction time, which means startTime equals endTime until one of them is set.
     */
    public OpPushMsgEntity() {
        opConditions = new ArrayList<>(3);
        localeEntitys = new ArrayList<>(3);
        this.startTime = new Date();
        this.endTime = new Date();
        this.createTime = new Date();
        this.modifyTime = new Date();
    }


    /**
     * id is the primary key, stored in FID as VARCHAR.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FTYPE", dbType = Types.VARCHAR)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SimplePropertyAttribute(alias = "FNOTIFYTYPE", dbType = Types.VARCHAR)
    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    @SimplePropertyAttribute(alias = "FSCHCONFIG", dbType = Types.VARCHAR)
    public String getSchconfig() {
        return schconfig;
    }

    public void setSchconfig(String schconfig) {
        this.schconfig = schconfig;
    }

    @SimplePropertyAttribute(alias = "FBIZAPP", dbType = Types.VARCHAR)
    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    /**
     * The boolean flags (toAll, enable, repeat) are declared with CHAR columns, not a numeric
     * type.
     */
    @SimplePropertyAttribute(alias = "FTOALL", dbType = Types.CHAR)
    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    @SimplePropertyAttribute(alias = "FURL", dbType = Types.NVARCHAR)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * extdata is an NCLOB, so it can hold text longer than the VARCHAR columns allow.
     */
    @SimplePropertyAttribute(alias = "FEXTDATA", dbType = Types.NCLOB)
    public String getExtdata() {
        return extdata;
    }

    public void setExtdata(String extdata) {
        this.extdata = extdata;
    }

    @SimplePropertyAttribute(alias = "FENABLE", dbType = Types.CHAR)
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @SimplePropertyAttribute(alias = "FREPEAT", dbType = Types.CHAR)
    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * retrystrategy and msgCenterId are primitive longs, so an unset value reads as 0.
     */
    @SimplePropertyAttribute(alias = "FRETRYSTRATEGY", dbType = Types.BIGINT)
    public long getRetrystrategy() {
        return retrystrategy;
    }

    public void setRetrystrategy(long retrystrategy) {
        this.retrystrategy = retrystrategy;
    }

    @SimplePropertyAttribute(alias = "FMSGCENTERID", dbType = Types.BIGINT)
    public long getMsgCenterId() {
        return msgCenterId;
    }

    public void setMsgCenterId(long msgCenterId) {
        this.msgCenterId = msgCenterId;
    }

    /**
     * The collection attribute names OpConditionEntry as the item type the data-entity layer
     * builds for this list.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = OpConditionEntry.class)
    public List<OpConditionEntry> getOpConditions() {
        return opConditions;
    }

    /**
     * This replaces the whole list. Passing null drops the empty list the constructor made.
     */
    public void setOpConditions(List<OpConditionEntry> opConditions) {
        this.opConditions = opConditions;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = OpPushMsgEntityL.class)
    public List<OpPushMsgEntityL> getLocaleEntitys() {
        return localeEntitys;
    }

    /**
     * The setter for localeEntitys is named setOpPushMsgEntityLs, and it replaces the whole list.
     */
    public void setOpPushMsgEntityLs(List<OpPushMsgEntityL> entities) {
        this.localeEntitys = entities;
    }

    /**
     * The validity start and end are stored as TIMESTAMP columns.
     */
    @SimplePropertyAttribute(alias = "FSTARTTIME", dbType = Types.TIMESTAMP)
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @SimplePropertyAttribute(alias = "FENDTIME", dbType = Types.TIMESTAMP)
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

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
