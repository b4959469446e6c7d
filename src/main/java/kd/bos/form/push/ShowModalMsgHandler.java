/*
 * Pushes a message as a modal form to users' browser sessions over the push service. Both paths
 * save a push record first and pass its id to the client as recordId. They then build a showForm
 * action from createShowParam and send it. push targets the root pages of one user's sessions,
 * while batchPush saves records for many users in one batch and sends to each of their sessions.
 */
package kd.bos.form.push;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;

public class ShowModalMsgHandler extends AbstractMsgHandler {

	@Override
	public void push(SinglePushContext context) {
		MessageData messageData = getMessageData();
		String accountId = RequestContext.get().getAccountId();
		String[] sessionIds;
		// A blank session in the context means every websocket session of the user is targeted.
		if (StringUtils.isBlank(context.getSession())) {
			sessionIds = WebSocketIdReader.getWSSessionIdByUser(accountId, String.valueOf(context.getUserId()));
		} else {
			sessionIds = new String[] { context.getSession() };
		}
		if (sessionIds != null && sessionIds.length != 0) {
			PushMessageDao dao = new PushMessageDao();
			for (String session : sessionIds) {
				List<String> rootPages = RootPageCache.getRootPageIds(session);
				if (rootPages != null && !rootPages.isEmpty()) {
					// One record is saved for each session that has root pages. All root pages in
					// that session share the record id, and sessions without pages get no record.
					long recordId = dao.insertPushRecord(context.getUserId(), messageData);
					for (String rootPage : rootPages) {
						// Only page ids starting with "root" receive the form, and the message is
						// scoped to that root page.
						if (rootPage != null && rootPage.startsWith("root")) {
							FormShowParameter fsp = createShowParam(messageData, context.getPushLang().toString(),
									recordId, session);
							Map<String, Object> config = FormConfigFactory.createConfig(fsp);
							config.remove("watermark");
							config.put("sessionId", session);
							config.put("lang", context.getPushLang().toString());
							String msg = buildWebSocketAction("showForm", config);
							PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, rootPage, msg);
							PushMessagePublisher.sendPushMessage(pushMessage);
						}
					}
				}
			}
		}
	}

	@Override
	public void batchPush(BatchPushContext context) {
		if (context.getUserIds() == null || context.getUserIds().isEmpty()){
			return;
		}
		PushMessageDao dao = new PushMessageDao();
		// 批量分配ID
		long[] pkids = DB.genGlobalLongIds(context.getUserIds().size());
		Map<String, Long> mapping = new HashMap<>(10);
		// 批量保存到数据库
		int i = 0;
		List<OpPushRecordEntity> recordEntities = new ArrayList<>(10);
		for (Long l : context.getUserIds()) {
			long userId = l;
			mapping.put(String.valueOf(userId), pkids[i]);
			OpPushRecordEntity entity = dao.buildRecord(userId, getMessageData());
			entity.setPkid(pkids[i] + "");
			recordEntities.add(entity);
			i++;
		}
		// All records are saved before anything is sent, so users with no open session still get a
		// stored record.
		dao.batchSaveRecord(recordEntities.toArray(new OpPushRecordEntity[recordEntities.size()]));
		String accountId = RequestContext.get().getAccountId();
		// 发送至消息服务器
		for (Map.Entry<String, Long> it : mapping.entrySet()) {
			// The mapping key is the user id as a string, which is the form the websocket session
			// lookup takes.
			String[] sessionIds = WebSocketIdReader.getWSSessionIdByUser(accountId, it.getKey());
			if (sessionIds != null && sessionIds.length != 0) {
				for (String session : sessionIds) {
					FormShowParameter fsp = createShowParam(getMessageData(),context.getPushLang().toString(), it.getValue(), session);
					Map<String, Object> config = FormConfigFactory.createConfig(fsp);
					// 移除水印配置
					config.remove("watermark");
					config.put("sessionId", session);
					config.put("lang", context.getPushLang().toString());
					String msg = buildWebSocketAction("showForm", config);
					PushMessage pushMessage = new PushMessage(PushMessageRange.Session, session, msg);
					PushMessagePublisher.sendPushMessage(pushMessage);
				}
			}
		}
	}

	private FormShowParameter createShowParam(MessageData messageData, String pushLang, Object recordId,
			String session) {
		FormShowParameter fsp = new FormShowParameter();
		String formId = "bos_pushmsg_modal";
		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		Map<String, Object> map = new HashMap<>(16);
		// If the push language has no text, the LocaleString's toString is used instead.
		String title = messageData.getTitle().get(pushLang);
		if (StringUtils.isBlank(title)) {
			title = messageData.getTitle().toString();
		}
		String content = messageData.getContent().get(pushLang);
		if (StringUtils.isBlank(content)) {
			content = messageData.getContent().toString();
		}
		map.put("message", content);
		map.put("title", title);
		map.put("pkId", messageData.getPkId());
		map.put("recordId", recordId);
		// The url is added only when it is non-empty, so the form receives no url key otherwise.
		if (StringUtils.isNotEmpty(messageData.getUrl())) {
			map.put("url", messageData.getUrl());
		}
		fsp.setCustomParams(map);
		fsp.setShowTitle(false);
		fsp.setShowClose(false);
		fsp.setSessionId(session);

		return fsp;
	}

	@SuppressWarnings("unchecked")
	private static String buildWebSocketAction(String actionName, Object param) {
		List<Object> acts = new ArrayList<>(10);
		Map<String, Object> action = new HashMap<>(16);
		action.put("a", actionName);
		List<Object> paras = new ArrayList<>(10);
		action.put("p", paras);
		if (param instanceof List) {
			List<Object> p = (List<Object>) param;
			paras.addAll(p);
		} else {
			paras.add(param);
		}
		acts.add(action);
		return SerializationUtils.toJsonString(acts);
	}

}
