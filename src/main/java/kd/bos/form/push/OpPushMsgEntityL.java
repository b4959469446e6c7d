/*
 * Maps one locale's title and content for a push message to T_FRAME_OPPUSHMSG_L on the "sys"
 * route. OpPushMsgEntity holds these rows in its localeEntitys list.
 */
package kd.bos.form.push;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 本地化实体
 */
@DataEntityTypeAttribute(
        tableName = "T_FRAME_OPPUSHMSG_L",
        dbRouteKey = "sys"
)
public class OpPushMsgEntityL {

    /**
     * pkid is the row's primary key. id goes to FID, the column name that OpPushMsgEntity uses for
     * its own key.
     */
    private String pkid;
    private String id;
    /**
     * localeid selects which language this row's title and content belong to.
     */
    private String localeid;
    private String title;
    private String content;


    @SimplePropertyAttribute(alias = "FPKID", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    @SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FLOCALEID", dbType = Types.VARCHAR)
    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    /**
     * The title is NVARCHAR, while the content is NCLOB so it can hold longer text.
     */
    @SimplePropertyAttribute(alias = "FTITLE", dbType = Types.NVARCHAR)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @SimplePropertyAttribute(alias = "FCONTENT", dbType = Types.NCLOB)
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
