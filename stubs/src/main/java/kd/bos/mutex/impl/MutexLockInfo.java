// Stand-in for the host platform: what a data lock is asked for: object, bill number, entity, operation, strictness, group.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String objId;
    private final String billNo;
    private final String desc;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String groupId;

    public MutexLockInfo(String objId, String billNo, String desc, String entityKey, String operationKey, boolean strict,
            String groupId) {
        this.objId = objId;
        this.billNo = billNo;
        this.desc = desc;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.groupId = groupId;
    }

    public String getObjId() {
        return objId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
