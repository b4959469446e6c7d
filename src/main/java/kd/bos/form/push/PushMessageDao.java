/*
 * Persists and updates per-user push records for pushed messages. insertPushRecord and
 * batchSaveRecord store records built by buildRecord. updateRecordStatus writes the user's
 * response flags and then marks the linked message-center message as read. disableMessageEntity
 * switches push messages off by id.
 */
package kd.bos.form.push;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

class PushMessageDao {

    /**
     * 记录推送记录
     *
     * @param receiverid  接受的用户id
     * @param messageData 推送的消息数据
     */
    long insertPushRecord(long receiverid, MessageData messageData) {
        // The global id becomes the record's pkid and is returned. Callers pass it to the client
        // as recordId.
        long pk = DB.genGlobalLongId();
        OpPushRecordEntity pushRecordEntity = buildRecord(receiverid, messageData);
        pushRecordEntity.setPkid(pk + "");
        this.batchSaveRecord(new OpPushRecordEntity[]{pushRecordEntity});
        return pk;
    }

    /**
     * The record's id holds the push message pk and messageId holds the message-center id. Creator
     * and modifier are fixed at 1 and both times are now. The caller must set pkid before saving.
     */
    OpPushRecordEntity buildRecord(long receiverid, MessageData messageData) {
        OpPushRecordEntity pushRecordEntity = new OpPushRecordEntity();
        pushRecordEntity.setCreator(1L);
        pushRecordEntity.setModifier(1L);
        pushRecordEntity.setCreateTime(new Date());
        pushRecordEntity.setModifyTime(new Date());
        pushRecordEntity.setId(messageData.getPkId());
        pushRecordEntity.setMessageId(messageData.getMessageId());
        pushRecordEntity.setReceiver(receiverid);
        pushRecordEntity.setId(messageData.getPkId());
        pushRecordEntity.setMessageId(messageData.getMessageId());
        return pushRecordEntity;
    }

    void batchSaveRecord(OpPushRecordEntity[] pushRecordEntityList) {
        BusinessDataServiceHelper.save(OrmUtils.getDataEntityType(OpPushRecordEntity.class), pushRecordEntityList);
    }

    void updateRecordStatus(String pk, boolean ack, boolean readDetail, boolean ignore) {
        StringBuilder builder = new StringBuilder();
        builder.append("update ").append("T_FRAME_PUSHRECORD").append(" ");
        builder.append("set ")
                .append("freceived=? , ")
                .append("fack=? , ")
                .append("freaddetail=? , ")
                .append("fignore=? ")
                .append("where ")
                .append("fpkid=?");
        SqlParameter[] params = new SqlParameter[5];
        // Any single flag marks the record received. For example, ack=false, readDetail=true,
        // ignore=false gives received=true, while all three false gives received=false.
        boolean received = (ack || readDetail || ignore);
        params[0] = new SqlParameter(":freceived", Types.CHAR, received);
        params[1] = new SqlParameter(":fack", Types.CHAR, ack);
        params[2] = new SqlParameter(":freaddetail", Types.CHAR, readDetail);
        params[3] = new SqlParameter(":fignore", Types.CHAR, ignore);
        params[4] = new SqlParameter(":fpkid", Types.VARCHAR, pk);
        DB.execute(DBRoute.of("sys"), builder.toString(), params);
        // The record is reloaded only to read its messageId. If no record has this pk, the message
        // center is left unchanged. The read state goes to the current user, not the stored
        // receiver.
        Object[] recordArr = BusinessDataServiceHelper.load(new Object[]{pk}, OrmUtils.getDataEntityType(OpPushRecordEntity.class));

        if (recordArr.length > 0) {
            List<Long> users = new ArrayList<>(1);
            users.add(RequestContext.get().getCurrUserId());
            IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
            messageCenterService.setMsgReadState(((OpPushRecordEntity) recordArr[0]).getMessageId(), users);
        }

    }

    /**
     * Sets fenable to '0' for every id in pkList. Getters in PushUtils filter on fenable = '1', so
     * disabled messages drop out of them.
     */
    void disableMessageEntity(List<String> pkList) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("update T_FRAME_OPPUSHMSG set fenable = '0' where ");
        builder.appendIn("fid", pkList.toArray());
        DB.execute(DBRoute.of("sys"), builder);
    }

}
