/*
 * Pulls push messages configured on the product side into the local push-message table as a
 * scheduled task, then purges messages that expired long ago. execute chooses between the
 * system-parameter path (pullData) and a test path driven by task parameters. Both paths log in
 * through getAppToken and getAccessToken, post one GetMessages request for a date window, and pass
 * the returned data to convert. convert builds OpPushMsgEntity rows, drops ids already stored,
 * saves the rest, clears the entity cache and rewrites the row with id "1". getLastSyncTime reads
 * that row's modify time as the start of the next window.
 */
package kd.bos.form.push;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

/**
 * 用于拉取产品侧配置的消息推送
 */
public class GetProductPushMessageTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(GetProductPushMessageTask.class);

	/**
	 * These relative paths are appended to the configured domainUrl. GetMessages returns the
	 * messages, while getAppToken and login make up the two-step token exchange.
	 */
	private static final String PATH_GETMESSAGES = "/kapi/v2/poa/precise/GetMessages";
	private static final String PATH_GETAPPTOKEN = "/api/getAppToken.do";

	private static final String PATH_LOGIN = "/api/login.do";

	/**
	 * Overseas licences return before any pull or purge. A ParseException from either path is
	 * wrapped in an unchecked exception, and any exception raised while pulling skips the purge at
	 * the end.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 跳过海外版本
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
		if (licenseService.isOverSeaProduct()) {
			log.info("overseas product, skip pull push message.");
			return;
		}
		// The flag is read through String.valueOf, so both Boolean true and the string "true"
		// select the test path. A missing key becomes "null" and selects the normal path.
		if (Boolean.parseBoolean(String.valueOf(map.get("isTest")))) {
			try {
				syncForTest(map);

			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		} else {
			// 从产品侧拉取消息推送的数据,只会拉取上一次同步点之后生成的消息
			try {
				pullData();
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}

		/*
		 * 删除结束时间在当前时间14天之前的消息（保留最近14天内已过期的消息）
		 * 同时删除相关的推送记录、条件和多语言数据
		 */
		deleteExpiredMessages();
	}

	/**
	 * turn the config from text to json map.</br>
	 * get the lastSyncTime,if empty,set it to today.</br>
	 * set thisSyncTime to tomorrow.</br>
	 * use http request to get data of the lastSyncTime and thisSyncTime from
	 * product.
	 * 
	 * @throws ParseException
	 */
	private void pullData() throws ParseException {
		// 查询产品侧拉取专用的第三方应用认证信息,从系统参数中获取,json格式
		String configStr = SystemPropertyUtils.getProptyByTenant("bos.poamsg.config",
				RequestContext.get().getTenantId());
		// A blank tenant parameter means pulling is not configured. Returning here still lets
		// execute run the purge afterwards.
		if (StringUtils.isBlank(configStr)) {
			log.info("poa message config is empty.");
			return;
		}
		// The stored parameter is decoded first and then parsed as a JSON map holding domainUrl,
		// app, appSecret, phone, accountId and tenantId.
		configStr = Encrypters.decode(configStr);
		Map<String, Object> data = SerializationUtils.fromJsonString(configStr, Map.class);
		String domainUrl = (String) data.get("domainUrl");
		String thirdApp = (String) data.get("app");
		String appSecret = (String) data.get("appSecret");
		String phone = (String) data.get("phone");
		String accountId = (String) data.get("accountId");
		String tenantId = (String) data.get("tenantId");
		// custCid is the current account of this environment, which is separate from the accountId
		// used to log in.
		String sync_account = RequestContext.get().getAccountId();
		String accessToken = getAccessToken(domainUrl, accountId, tenantId, thirdApp, appSecret, phone);
		Map<String, String> header = new HashMap<>(3);
		// The same token is sent under both header names.
		header.put("accessToken", accessToken);
		header.put("access_token", accessToken);
		Map<String, Object> body = new HashMap<>(1);
		Map<String, Object> pushMessageParamIn = new HashMap<>(3);
		pushMessageParamIn.put("custCid", sync_account);
		// 计算要同步哪一天的产品侧消息
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The window runs from the last sync day to tomorrow, both formatted as yyyy-MM-dd.
		// Example: if the sync row was last modified on day D and the task runs on day E,
		// lastSyncTime is D and thisSyncTime is E+1. With no sync row, the window is today to
		// tomorrow.
		String lastSyncTime = df.format(getLastSyncTime());
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		String thisSyncTime = df.format(calendar.getTime());
		pushMessageParamIn.put("lastSyncTime", lastSyncTime);
		pushMessageParamIn.put("thisSyncTime", thisSyncTime);
		body.put("pushMessageParaIn", pushMessageParamIn);
		try {
			// Both timeouts are 60000 ms, and an IOException is wrapped in an unchecked exception.
			String result = HttpClientUtils.postAppJson(domainUrl + PATH_GETMESSAGES, header, body, 1000 * 60,
					1000 * 60);
			Map<String, Object> response = (Map) SerializationUtils.fromJsonString(result, Map.class);
			// status is compared as text, so a missing status counts as failure and the whole
			// response is put into the thrown message.
			boolean success = Boolean
					.parseBoolean(String.valueOf(response.getOrDefault("status", "false")));
			if (!success) {
				log.error(response.getOrDefault("message", "").toString());
				throw new RuntimeException("response is fail,message:" + (response == null ? "null"
						: SerializationUtils.toJsonString(response)));
			}
			// convert returns early on a null or empty data map. In that case the sync point is
			// not moved, and the next run asks for the same window.
			Map<String, Object> datas = (Map) response.get("data");
			convert(datas);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 只用于测试时使用,参数从任务参数中传递进来,而非从系统参数中获取.</br>
	 * 当测试时,lastSyncTime,thisSyncTime可能为空,如果为空,则使用默认的.</br>
	 * 
	 * @param params
	 * @throws ParseException
	 */
	private void syncForTest(Map<String, Object> params) throws ParseException {
		// Every value defaults to an empty string, except sync_account, which defaults to the
		// current account. The login keys here are thirdApp, appSecuret, login_accountId and
		// login_tenantId, which differ from the names in the system parameter.
		String domainUrl = params.getOrDefault("domainUrl", "").toString();
		String thirdApp = params.getOrDefault("thirdApp", "").toString();
		String appSecuret = params.getOrDefault("appSecuret", "").toString();
		String phone = params.getOrDefault("phone", "").toString();

		String lastSyncTime = params.getOrDefault("lastSyncTime", "").toString();
		String thisSyncTime = params.getOrDefault("thisSyncTime", "").toString();

		String accountId = params.getOrDefault("login_accountId", "").toString();
		String tenantId = params.getOrDefault("login_tenantId", "").toString();
		String sync_account = params.getOrDefault("sync_account", RequestContext.get().getAccountId()).toString();

		String accessToken = getAccessToken(domainUrl, accountId, tenantId, thirdApp, appSecuret, phone);

		Map<String, String> header = new HashMap<>(3);
		header.put("accessToken", accessToken);
		header.put("access_token", accessToken);
		Map<String, Object> body = new HashMap<>(1);
		Map<String, Object> pushMessageParamIn = new HashMap<>(3);
		pushMessageParamIn.put("custCid", sync_account);
		// 计算要同步哪一天的产品侧消息
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Only blank window ends fall back to the defaults that pullData uses. Supplied values are
		// sent as given, so their format is up to the caller.
		if (StringUtils.isBlank(lastSyncTime)) {
			lastSyncTime = df.format(getLastSyncTime());
		}
		if (StringUtils.isBlank(thisSyncTime)) {
			Date now = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			thisSyncTime = df.format(calendar.getTime());
		}
		pushMessageParamIn.put("lastSyncTime", lastSyncTime);
		pushMessageParamIn.put("thisSyncTime", thisSyncTime);
		body.put("pushMessageParaIn", pushMessageParamIn);
		try {
			// From here on, the request and response handling matches pullData.
			String result = HttpClientUtils.postAppJson(domainUrl + PATH_GETMESSAGES, header, body, 1000 * 60,
					1000 * 60);
			Map<String, Object> response = (Map) SerializationUtils.fromJsonString(result, Map.class);
			boolean success = Boolean
					.parseBoolean(String.valueOf(response.getOrDefault("status", "false")));
			if (!success) {
				log.error(response.getOrDefault("message", "").toString());
				throw new RuntimeException("response is fail,message:" + (response == null ? "null"
						: SerializationUtils.toJsonString(response)));
			}
			Map<String, Object> datas = (Map) response.get("data");
			convert(datas);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * 获取上一次同步时间,如果没有则返回当天时间.
	 * 
	 * @return
	 * @throws ParseException
	 */
	private Date getLastSyncTime() throws ParseException {
		// The row with fid '1' is the sync point written by updatePullMessageRecord. Its existence
		// is checked first so that load is called only for a stored row.
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid from t_frame_oppushmsg where fid = '1'", new Object[0]);
		boolean exists = DB.query(DBRoute.of("sys"), builder, (resultSet -> {
			return resultSet.next();
		}));
		Date now = new Date();
		if (exists) {
			Object[] data = BusinessDataServiceHelper.load(new Object[] { "1" }, // 上次同步标志
					OrmUtils.getDataEntityType(OpPushMsgEntity.class));
			OpPushMsgEntity entity = (OpPushMsgEntity) data[0];
			// A modify time later than the current clock is clamped to now, so the window never
			// starts in the future.
			Date lastTime = entity.getModifyTime();
			if (lastTime.after(now)) {
				lastTime = now;
			}
			return lastTime;
		} else {
			// Without a sync point, the window starts today.
			return now;
		}
	}

	/**
	 * Logs in with two requests. getAppToken first trades the app id and secret for an app token.
	 * The login call then sends that token with the account, tenant, secret and user phone, and
	 * this method returns data.access_token. It returns null when the app id, secret or app token
	 * is blank, and an empty string when the login response body is empty. A response lacking a
	 * true status or a data field raises KDException carrying the raw response.
	 */
	private String getAccessToken(String domainUrl, String accountId, String tenantId, String appId, String appSecuret,
			String userPhone) {
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(appSecuret)) {
			log.warn("config is empty");
			return null;
		}
		String accessToken = "";
		// token请求url, 请使用https协议
		Map<String, String> headerParam = new HashMap<>(8);
		Map<String, Object> body = new HashMap<>(8);
		String appToken = getAppToken(domainUrl + PATH_GETAPPTOKEN, appId, appSecuret, accountId);
		if (StringUtils.isBlank(appToken)) {
			log.warn("appToken 为空。");
			return null;
		}
		body.put("accountId", accountId);
		body.put("tenantid", tenantId);
		body.put("appId", appId);
		// The secret is decoded only when Encrypters reports it as encrypted, so both plain and
		// encrypted values are accepted.
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		body.put("user", userPhone);
		body.put("apptoken", appToken);
		try {
			// The timeouts are 5000 and 6000 ms, far shorter than those of the message request.
			String resp = HttpClientUtils.postAppJson(domainUrl + PATH_LOGIN, headerParam, body, 5000, 6000);
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
				boolean status = result != null && (boolean) result.get("status");
				if (result == null || !status || result.get("data") == null) {
					throw new KDException(LoginErrorCode.loginBizException, new Object[] { resp });
				}
				Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
				// toString yields a string whatever JSON type access_token was parsed as.
				accessToken = tokenData.get("access_token").toString();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return accessToken;
	}

	/**
	 * First step of the login: posts the app id, secret and account to the app-token URL and
	 * returns data.app_token. It returns an empty string when the response body is empty, and
	 * handles failures the same way getAccessToken does.
	 */
	private String getAppToken(String url, String appId, String appSecuret, String accountId) {
		String appToken = "";
		// token请求url, 请使用https协议
		Map<String, String> headerParam = new HashMap<>(8);
		Map<String, Object> body = new HashMap<>(8);
		body.put("accountId", accountId);
		body.put("tenantid", "");
		body.put("appId", appId);
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		try {
			String resp = HttpClientUtils.postAppJson(url, headerParam, body, 5000, 6000);
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
				boolean status = result != null && (boolean) result.get("status");
				if (result == null || !status || result.get("data") == null) {
					throw new KDException(LoginErrorCode.loginBizException, new Object[] { resp });
				}
				Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
				appToken = tokenData.get("app_token").toString();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return appToken;
	}

	/**
	 * Turns the response data into OpPushMsgEntity objects keyed by message id, so a repeated id
	 * in one response keeps only its last entry. Any exception, such as a date ParseException, is
	 * wrapped in a RuntimeException, and the sync point then stays unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void convert(Map<String, Object> datas) {
		if (datas == null || datas.isEmpty()) {
			log.info("data is empty");
			return;
		}
		try {
			List<Map<String, Object>> messageList = (List) datas.get("messages");
			Map<String, OpPushMsgEntity> messageEntityMap = new HashMap<>(messageList.size());
			// 用于批量申请消息中心的全局id
			long[] msgCenterIds = DB.genGlobalLongIds(messageList.size());
			int i = 0;
			for (Map<String, Object> msgInfo : messageList) {
				OpPushMsgEntity messageEntity = new OpPushMsgEntity();
				Map<String, Object> rule = (Map) msgInfo.get("messageRule");
				Map<String, Object> messageData = (Map) msgInfo.get("messageData");
				// Entries without a rule or a message body are skipped with no error.
				if (rule == null || messageData == null || rule.isEmpty() || messageData.isEmpty()) {
					continue;
				}
				String startStr = (String) rule.get("startTime");
				String endTime = (String) rule.get("endTime");
				// A missing type counts as action, and a missing readOnce counts as true.
				String type = rule.getOrDefault("type", "action").toString();
				boolean readOnce = (boolean) rule.getOrDefault("readOnce", true);

				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String messageId = (String) msgInfo.get("id");

				List<Map<String, Object>> pushRules = (List) rule.get("pushRule");
				// Action rules give type "2". Schedule rules set type "1" and then skip the
				// message entirely.
				if ("action".equals(type)) {
					messageEntity.setType("2");
				} else if ("schedule".equals(type)) {
					messageEntity.setType("1");
					// 暂且忽略定时任务配置
					continue;
				}
				if (pushRules != null && !pushRules.isEmpty()) {
					if ("action".equals(type)) {
						// validate
						boolean inValid = false;
						// 检查and/or关系是否合法
						List<OpConditionEntry> opConditions = new ArrayList<>(10);
						// Each push rule becomes one condition on form, operation and app. A
						// filterLink that is neither blank nor "or" stops the loop and leaves the
						// message with no conditions, but the message is still saved.
						for (Map<String, Object> it : pushRules) {
							// 当前不支持and的型，以后可能修改，
							// 考虑到连接关系暂时不支持,用"" 和 null也判断为合法.

							if (StringUtils.isNotBlank(it.get("filterLink")) && !"or".equals(it.get("filterLink"))) {
								inValid = true;
								break;
							}
							OpConditionEntry condition = new OpConditionEntry();
							condition.setFid(messageEntity.getId());
							condition.setFormNumber((String) it.get("form"));
							condition.setOpKey((String) it.get("operate"));
							condition.setAppNumber((String) it.get("app"));
							opConditions.add(condition);
						}
						if (!inValid) {
							messageEntity.setOpConditions(opConditions);
						}
						messageEntity.setType("2");
					} else if ("schedule".equals(type)) {
						Map<String, Object> rules = pushRules.get(0);
						messageEntity.setType("1");
						messageEntity.setToAll(true);
						messageEntity.setSchconfig(SerializationUtils.toJsonString(rules));
					}
				}
				messageEntity.setId(messageId);
				// Start and end times must match yyyy-MM-dd HH:mm:ss. A parse failure aborts the
				// whole batch through the outer catch.
				messageEntity.setStartTime(df.parse(startStr));
				messageEntity.setEndTime(df.parse(endTime));
				messageEntity.setCreator(RequestContext.get().getCurrUserId());
				messageEntity.setModifier(RequestContext.get().getCurrUserId());
				messageEntity.setCreateTime(new Date());
				messageEntity.setModifyTime(new Date());
				messageEntity.setEnable(true);
				// 取反，命名和业务习惯不符
				messageEntity.setRepeat(!readOnce);
				if (!messageEntity.isRepeat()) {
					// 接着下一个id。会按需给
					messageEntity.setMsgCenterId(msgCenterIds[i++]);
				}
				// Marks the message as pulled from the product side, unlike the sync row, whose
				// bizApp is "sys".
				messageEntity.setBizApp(Consts.SOURCE_POA);
				messageEntity.setUrl(messageData.getOrDefault("url", "").toString());
				// Only a zh_CN title and content are stored, and the locale row shares the message
				// id.
				OpPushMsgEntityL opPushMsgEntityL = new OpPushMsgEntityL();
				messageEntity.getLocaleEntitys().add(opPushMsgEntityL);

				opPushMsgEntityL.setId(messageEntity.getId());
				opPushMsgEntityL.setLocaleid(Lang.zh_CN.toString());
				opPushMsgEntityL.setTitle(messageData.getOrDefault("title", "").toString());
				opPushMsgEntityL.setContent(messageData.getOrDefault("content", "").toString());

				// The position text maps NOTIFICATION, MODAL and TIPS to notify types 1, 2 and 3.
				// Any other value gives 0.
				MessageShowType notifyType = MessageShowType
						.convertTypeValue(messageData.getOrDefault("position", "").toString());
				switch (notifyType) {
				case NOTIFICATION:
					// 通知 卡片
					messageEntity.setNotifyType("1");
					break;
				case MODAL:
					// 模态窗口
					messageEntity.setNotifyType("2");
					break;
				case TIPS:
					// 消息提示
					messageEntity.setNotifyType("3");
					break;
				default:
					// 通知 卡片
					messageEntity.setNotifyType("0");
				}
				messageEntityMap.put(messageId, messageEntity);
			}

			// 将已存在的消息过滤掉
			if (!messageEntityMap.isEmpty()) {
				SqlBuilder builder = new SqlBuilder();
				builder.append("select fid from " + Consts.TABLE_OPPUSHMESSAGE + " where ", new Object[0]);
				builder.appendIn("fid", messageEntityMap.keySet().toArray());
				DB.query(DBRoute.of("sys"), builder, resultSet -> {
					while (resultSet.next()) {
						messageEntityMap.remove(resultSet.getString("fid"));
					}
					return null;
				});

				// The cache for this entity type is cleared only when something was actually
				// saved.
				if (!messageEntityMap.isEmpty()) {
					BusinessDataServiceHelper.save(OrmUtils.getDataEntityType(OpPushMsgEntity.class),
							messageEntityMap.values().toArray());
					// 将消息中心系统刷新缓存
					DataEntityCacheManager cacheManager = new DataEntityCacheManager(
							OrmUtils.getDataEntityType(OpPushMsgEntity.class));
					cacheManager.removeByDt();
				}

			}
			// 更新同步点
			updatePullMessageRecord();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 删除已过期的消息（结束时间在当前时间之前14天之前的消息），同时删除相关的推送记录、条件和多语言数据。
	 * 注意这里是结束时间，开始时间不参与运算。如果开始时间在未来，依然能被删除。
	 */
	private void deleteExpiredMessages() {
		// All the deletes run in a new transaction of their own, so they commit or roll back
		// together, apart from any caller transaction. An exception is logged and rethrown.
		try (TXHandle t = TX.requiresNew()) {
			try {
			// 计算14天前的时间
			Calendar calendar = Calendar.getInstance();
			// The threshold keeps the time of day, so 14 days are counted back from this moment.
			// Example: a message whose end time was 15 days ago is deleted, while one that ended
			// 13 days ago is kept.
			calendar.add(Calendar.DAY_OF_MONTH, -14);
			Date expireThreshold = calendar.getTime();

			// 查询过期的消息ID（结束时间在给定时间之前的，排除id为1的消息，这是同步点，不能被删除）
			SqlBuilder queryBuilder = new SqlBuilder();
			queryBuilder.append(
					"select fid from " + Consts.TABLE_OPPUSHMESSAGE + " where fid <> '1' and FENDTIME < ?",
					new Object[] { expireThreshold });

			List<String> expiredIds = DB.query(DBRoute.of("sys"), queryBuilder, rs -> {
				List<String> ids = new ArrayList<>(10);
				while (rs.next()) {
					ids.add(rs.getString("fid"));
				}
				return ids;
			});

			// When nothing has expired, the method returns before any delete or cache clearing.
			if (expiredIds == null || expiredIds.isEmpty()) {
				log.info("No expired push messages to delete.");
				return;
			}

			log.info("Found {} expired push messages, start deleting.", expiredIds.size());

			// 转换为Object数组以便使用IN查询
			Object[] idArray = expiredIds.toArray();

			// 删除push record表中的数据
			SqlBuilder deleteRecord = new SqlBuilder();
			// Dependent tables are cleared before the main table, all keyed by the same message
			// ids.
			deleteRecord.append("delete from T_FRAME_PUSHRECORD where ", new Object[0]);
			deleteRecord.appendIn("FID", idArray);
			DB.execute(DBRoute.of("sys"), deleteRecord);

			// 删除条件表中的数据
			SqlBuilder deleteCondition = new SqlBuilder();
			deleteCondition.append("delete from T_FRAME_OPPUSHCONDITION where ", new Object[0]);
			deleteCondition.appendIn("FID", idArray);
			DB.execute(DBRoute.of("sys"), deleteCondition);

			// 删除多语言表中的数据
			SqlBuilder deleteLang = new SqlBuilder();
			deleteLang.append("delete from T_FRAME_OPPUSHMSG_L where ", new Object[0]);
			deleteLang.appendIn("FID", idArray);
			DB.execute(DBRoute.of("sys"), deleteLang);

			// 删除消息主表中的数据
			SqlBuilder deleteMsg = new SqlBuilder();
			deleteMsg.append("delete from " + Consts.TABLE_OPPUSHMESSAGE + " where ", new Object[0]);
			deleteMsg.appendIn("fid", idArray);
			DB.execute(DBRoute.of("sys"), deleteMsg);

			// 将消息中心系统刷新缓存
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(
					OrmUtils.getDataEntityType(OpPushMsgEntity.class));
			// The cache is cleared after the rows are gone, so no removed message is served from
			// it.
			cacheManager.removeByDt();

			log.info("Deleted {} expired push messages and their related records.", expiredIds.size());
			} catch (Exception ex) {
				t.markRollback();
				throw ex;
			}
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * Replaces the sync-point row: the old row with id "1" is deleted and a fresh one is saved
	 * with bizApp "sys" and type and notifyType "-1". It is called only at the end of a convert
	 * that did not throw, and getLastSyncTime reads this row's modify time on the next run.
	 */
	private void updatePullMessageRecord() {
		// 重建id为1的同步点数据
		OpPushMsgEntity entity = new OpPushMsgEntity();
		entity.setId("1");
		entity.setBizApp("sys");
		entity.setRepeat(false);
		entity.setEnable(true);
		entity.setType("-1");
		entity.setNotifyType("-1");

		DeleteServiceHelper.delete(OrmUtils.getDataEntityType(OpPushMsgEntity.class), new Object[] { entity.getId() });
		BusinessDataServiceHelper.save(OrmUtils.getDataEntityType(OpPushMsgEntity.class), new Object[] { entity });
	}

}
