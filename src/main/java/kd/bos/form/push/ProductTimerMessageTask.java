/*
 * Builds a site-wide notice from a push message entity and delivers it to recently active web
 * users, though the scheduled execute entry point itself does nothing. buildMessage turns the
 * entity's locale rows into a MessageInfo with localized title and content. pushToOnlineUsers then
 * asks getOnLineUserIds for candidates. These are users with an open zh_CN web session from the
 * last 24 hours who accept messages. When the limit parameter is on, users already pushed to today
 * are left out. removeReadUser then drops users who already read a non-repeating message. The rest
 * go to whichever handler the factory picks. The online list is cached in the instance after the
 * first query, and sendedUserList grows with each successful batch.
 */
package kd.bos.form.push;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class ProductTimerMessageTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
	}

	/**
	 * Each locale row adds one language entry to both title and content, so a row for zh_CN and
	 * one for en_US give two languages in each LocaleString. The sender is whoever runs the
	 * current request.
	 */
	private MessageInfo buildMessage(OpPushMsgEntity entity) {
		MessageInfo messageInfo = new MessageInfo();
		List<OpPushMsgEntityL> locale = entity.getLocaleEntitys();
		LocaleString title = new LocaleString();
		LocaleString content = new LocaleString();
		for (OpPushMsgEntityL l : locale) {
			title.setItem(l.getLocaleid(), l.getTitle());
			content.setItem(l.getLocaleid(), l.getContent());
		}
		messageInfo.setId(entity.getMsgCenterId());
		messageInfo.setMessageContent(content);
		messageInfo.setMessageTitle(title);
		messageInfo.setNotifyType("activity");
		messageInfo.setMessageType("activity");
		messageInfo.setSenderId(RequestContext.get().getCurrUserId());
		messageInfo.setTag("activity");
		Map<String,Object> params = new HashMap<>();
		Map<String,Object> systemNotice = new HashMap<>();
		// The systemNotice block carries showType 3 and a 5000 ms timeout in the params map,
		// beside the click-through url.
		systemNotice.put("showType", 3);
		systemNotice.put("timeOut", 5000L);
		params.put("systemNotice",systemNotice);
		//指定点击后打开的页面
		params.put("url", entity.getUrl());
		messageInfo.setParams(params);
		messageInfo.setType("notice");
		messageInfo.setToAll(true);
		// This replaces the activity notify type set above, so the message leaves with sysnotice.
		// It goes to all users with notify off.
		messageInfo.setNotifyType("sysnotice");
		messageInfo.setNotify(false);
		return messageInfo;
	}

	/**
	 * The list from getOnLineUserIds is a copy, so removeReadUser can prune it without touching
	 * the cache. If no handler is found, nothing is sent and sendedUserList stays as it was, so
	 * the same users remain candidates on the next call.
	 */
	private void pushToOnlineUsers(OpPushMsgEntity entity, MessageInfo messageInfo) {
		BatchPushContext context = new BatchPushContext();
		List<Long> userIds = getOnLineUserIds();
		removeReadUser(entity, userIds);
		if (userIds.isEmpty()) {
			return;
		}
		context.setUserIds(new HashSet<>(userIds));
		context.setPushLang(Lang.get());

		MessageData data = new MessageData();
		data.setTitle((LocaleString) messageInfo.getMessageTitle());
		data.setContent((LocaleString) messageInfo.getMessageContent());
		// The show type comes from the entity's stored notify type, and the factory chooses the
		// handler from this filled MessageData.
		data.setShowType(MessageShowType.convertDBValue(entity.getNotifyType()).getTypeValue());
		data.setPkId(entity.getId());
		data.setUrl(entity.getUrl());
		data.setMessageId(messageInfo.getId());

		IMessageHandler messageHandler = MessageHandlerFactory.getHandler(data);
		if (messageHandler != null) {
			messageHandler.batchPush(context);
			sendedUserList.addAll(userIds);
		}
	}

	/**
	 * 本次已经推送过的用户
	 */
	private Set<Long> sendedUserList = new HashSet<>(10);

	/**
	 * 缓存的在线用户
	 */
	private List<Long> onlineUserIds = null;

	/**
	 * 获取开放了消息权限和在线的用户
	 */
	private List<Long> getOnLineUserIds() {
		// The session query runs only once per task instance. Later calls reuse the cached list
		// and only subtract users pushed in this run.
		if (onlineUserIds == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(InteTimeZone.getSysTimeZone().getTimeZone());
			calendar.setTime(new Date());
			// 只取最近24小时内登录的用户
			calendar.add(Calendar.HOUR_OF_DAY, -24);
			Date date = calendar.getTime();
			List<Long> userIds = new ArrayList<>(10);
			QFilter useridFilter = new QFilter("userid", ">", 0);
			QFilter logintimeFilter = new QFilter("logintime", ">", date);
			QFilter logoutTimeFilter = new QFilter("logouttime", "is null", null);
			QFilter clientFilter = new QFilter("client", "=", "web");
			// Only sessions whose language is zh_CN are taken, and the query is distinct, so each
			// user id appears once.
			QFilter langFilter = new QFilter("language", "=", Lang.zh_CN.toString());
			QFilter[] qFilters = new QFilter[] {useridFilter, logintimeFilter, logoutTimeFilter, clientFilter, langFilter};
			try (DataSet ds = ORM.create().queryDataSet("getOnlineUserIds",
					"bos_smc_onlinesession_his", "userid", qFilters, null, -1, WithDistinctable.get())) {
				while (ds.hasNext()) {
					Row row = ds.next();
					userIds.add(row.getLong("userid"));
				}
			}
			if (!userIds.isEmpty()) {
				// Users with no config row are kept, because the batch check defaults to enabled.
				// Converting from a set loses the query order.
				userIds = new ArrayList<>(PushUtils.enableReceiveMessage(userIds));
			}
			this.onlineUserIds = userIds;
			Set<Long> sendedUserIds = PushUtils.getTodaySendUserIds();
			// The limit parameter is read from cache on each check. If it is off, users already
			// pushed today stay in the list.
			if (!sendedUserIds.isEmpty() && this.limit()) {
				this.onlineUserIds.removeAll(sendedUserIds);
			}
		}

		// 最后本次需要提示的用户，默认去掉本次已提示过的。
		if (!onlineUserIds.isEmpty() && !sendedUserList.isEmpty()  && limit()) {
			onlineUserIds.removeAll(sendedUserList);
		}

		return new ArrayList<>(onlineUserIds);
	}

	/**
	 * 去掉已经标记为已读的人
	 * 
	 * @param msg
	 *            当前推送活动
	 * 
	 * @param userIds
	 *            当前的在线用户列表
	 */
	private void removeReadUser(OpPushMsgEntity msg, List<Long> userIds) {
		// Repeating messages skip the read check, so readers get them again.
		if (msg.isRepeat()) {
			return;
		}
		List<String> query = new ArrayList<>(1);
		query.add(msg.getId());
		Map<String, Set<Long>> map = PushUtils.getReadMsgUserIds(query);
		// getReadMsgUserIds leaves out ids with no received records, so a missing key means nobody
		// has read the message yet.
		Set<Long> reads = map.getOrDefault(msg.getId(), Collections.emptySet());
		userIds.removeAll(reads);
	}

	/**
	 * This reads the custom parameter BOSTEST_POAMESSAGE_TIMESLIMIT and defaults to "true" when it
	 * is absent. Boolean.parseBoolean treats any text other than a case-insensitive "true" as
	 * false.
	 */
	private boolean limit(){
		CustomParam queryParam = new CustomParam();
		Set<String> searchKeySet = new HashSet<>();
		searchKeySet.add("BOSTEST_POAMESSAGE_TIMESLIMIT");
		queryParam.setSearchKeySet(searchKeySet);
		Map<String, String> param = SystemParamServiceHelper.loadCustomParameterFromCache(queryParam);
		return Boolean.parseBoolean(param.getOrDefault("BOSTEST_POAMESSAGE_TIMESLIMIT", "true"));
	}
	
}
