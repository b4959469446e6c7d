// Stand-in for the host platform: one application log entry: app, entity, org, operation name and description.
package kd.bos.log.api;

import java.io.Serializable;

public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private String opName;
    private String opDescription;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
