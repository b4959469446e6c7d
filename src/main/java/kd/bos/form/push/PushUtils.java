/*
 * Static queries against user config and push records that support the push flow. The
 * enableReceiveMessage overloads decide who accepts popups, with users who have no config treated
 * as opted in. getOpEventMsgPkIds finds today's enabled type-2 push messages for a form, app and
 * operation, caching the ids. The remaining methods read t_frame_pushrecord to find who was pushed
 * to today and who has received which message. These read the same records that PushMessageDao
 * writes.
 */
package kd.bos.form.push;

import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 推送工具类
 */
class PushUtils {
	/**
	 * 默认是否开启接受弹窗提醒功能
	 */
	private static boolean defaulReceiveMessage = true;

	/**
	 * 判断用户是否开启接受消息功能
	 * 
	 * @param userId 用户id
	 * @return 是否开启
	 */
	static boolean enableReceiveMessage(long userId) {
		// With no config row for the user, the default of true is returned.
		boolean receivemessage = defaulReceiveMessage;
		QFilter filter = new QFilter("userid", "=", userId);
		DynamicObject userConfig = BusinessDataServiceHelper.loadSingleFromCache("bos_user_params_config",
				new QFilter[] { filter });
		if (userConfig != null) {
			receivemessage = userConfig.getBoolean("receivemessage");
		}
		return receivemessage;
	}

	/**
	 * 返回启用消息提示的用户列表
	 */
	static Set<Long> enableReceiveMessage(List<Long> userIds) {
		// Null or empty input returns an immutable empty set, so callers must copy it before
		// changing it.
		if(userIds == null || userIds.isEmpty()){
			return Collections.emptySet();
		}
		Set<Long> userSet = new HashSet<>(userIds.size());
		userSet.addAll(userIds);
		Set<Long> offSet = new HashSet<>(userIds.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("PushUtils.enableReceiveMessage",
				"bos_user_params_config", "id,userid,receivemessage", //
				new QFilter[] { new QFilter("userid", "in", userIds) }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long userId = row.getLong("userid");
				Boolean on = row.getBoolean("receivemessage");
				// Only rows that explicitly say false take a user out. Users with no row stay in,
				// so input [1,2,3] with only user 2 set to false returns {1,3}.
				if (!on) {
					offSet.add(userId);
				}
			}
		}
		userSet.removeAll(offSet);
		return userSet;
	}

	/**
	 * 获取系统事件的OpPushMsgEntity分录表的ID列表
	 * 
	 * @param formNumber（单据）
	 * @param appNumber（应用）
	 * @param opKey（操作）
	 * @return 分录ID列表
	 */
	static List<Object> getOpEventMsgPkIds(String formNumber, String appNumber, String opKey) {
		// A message counts for today when its time window overlaps today's midnight-to-midnight
		// span in the system time zone. For example, a window from 09:00 yesterday to 10:00 today
		// qualifies.
		QFilter[] filters = new QFilter[7];
		LocalDate date = LocalDate.now();
		TimeZone tz = InteTimeZone.getSysTimeZone().getTimeZone();
		Date start = Date.from(LocalDateTime.of(date, LocalTime.MIN).atZone(tz.toZoneId()).toInstant());
		Date end = Date.from(LocalDateTime.of(date, LocalTime.MAX).atZone(tz.toZoneId()).toInstant());

		filters[0] = new QFilter("opcondition.formnumber", "=", formNumber);
		filters[1] = new QFilter("opcondition.opkey", "=", opKey);

		filters[2] = new QFilter("starttime", "<", end);
		filters[3] = new QFilter("endtime", ">", start);
		filters[4] = new QFilter("enable", "=", true);
		filters[5] = new QFilter("type", "=", "2");
		filters[6] = new QFilter("opcondition.appnumber", "=", appNumber);

		final IDataEntityType type = OrmUtils.getDataEntityType(OpPushMsgEntity.class);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		// The cache is keyed by the filter set. A null result means a miss, so the join query runs
		// and its ids, even an empty array, are cached for later calls.
		Object[] pks = cacheManager.getCachePks(filters);
		if (pks == null) {
			SqlBuilder builder = new SqlBuilder();
			builder.append("select t1.fid from t_frame_oppushmsg"
					+ " t1 left join t_frame_oppushcondition t2 on t1.fid = t2.fid where t1."
					+ "fenable = '1'");

			builder.append("and t1.ftype = '2' ");
			builder.append("and t1.fstarttime <= ? ",
					new SqlParameter[] { new SqlParameter(":fstarttime", Types.TIMESTAMP, end) });
			builder.append("and t1.fendtime >= ? ",
					new SqlParameter[] { new SqlParameter(":fendtime", Types.TIMESTAMP, start) });
			builder.append("and t2.fopkey = ? ",
					new SqlParameter[] { new SqlParameter(":fopkey", Types.VARCHAR, opKey) });
			builder.append("and t2.fformnumber = ? ",
					new SqlParameter[] { new SqlParameter(":fformnumber", Types.VARCHAR, formNumber) });
			builder.append("and t2.fappnumber = ? ",
					new SqlParameter[] { new SqlParameter(":fappnumber", Types.VARCHAR, appNumber) });
			List<Object> ids = DB.query(DBRoute.of("sys"), builder, resultSet -> {
				List<Object> list = new ArrayList<>(10);
				while (resultSet.next()) {
					list.add(resultSet.getObject("fid"));
				}
				return list;
			});
			pks = ids.toArray();
			cacheManager.putCachePks(filters, pks);
		}
		// The result is returned as a new ArrayList so callers may change it without altering the
		// cached array.
		return new ArrayList<>(Arrays.asList(pks));
	}

	/**
	 * 获取今天已经推送过的用户列表
	 * 
	 * @return 返回值， 已经推送过的用户ID列表
	 */
	static Set<Long> getTodaySendUserIds() {
		// This selects every receiver of any push record created since the start of today in the
		// system time zone, for all messages, with duplicates collapsed by the set.
		LocalDate date = LocalDate.now();
		TimeZone tz = InteTimeZone.getSysTimeZone().getTimeZone();
		Date start = Date.from(LocalDateTime.of(date, LocalTime.MIN).atZone(tz.toZoneId()).toInstant());
		SqlBuilder builder = new SqlBuilder();
		builder.append("select freceiver from t_frame_pushrecord  where ");

		builder.append(" fcreatetime >= ? ",
				new SqlParameter[] { new SqlParameter(":fendtime", Types.TIMESTAMP, start) });
		return DB.query(DBRoute.of("sys"), builder, resultSet -> {
			Set<Long> list = new HashSet<>(10);
			while (resultSet.next()) {
				list.add(resultSet.getLong("freceiver"));
			}
			return list;
		});
	}

	/**
	 * Returns, as strings, the message ids among ids that the current request user has a received
	 * record for. An empty input returns an immutable empty set without querying.
	 */
	static Set<String> getReadMsgByCurrentUser(List<Object> ids) {
		if (ids.isEmpty()) {
			return Collections.emptySet();
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid,freceiver from t_frame_pushrecord where ");
		builder.appendIn("fid", ids.toArray());
		builder.append(" and freceived = '1' ");
		builder.append(" and freceiver = ?",
				new SqlParameter[] { new SqlParameter(":freceiver", Types.BIGINT,
						RequestContext.get().getUserId()) });
		return DB.query(DBRoute.of("sys"), builder, rs -> {
			Set<String> map = new HashSet<>(ids.size());
			while (rs.next()) {
				String pk = rs.getString("fid");
				map.add(pk);
			}
			return map;
		});
	}

	/**
	 * 获取已读的记录
	 */
	static Map<String, Set<Long>> getReadMsgUserIds(List<String> ids) {
		if (ids.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid,freceiver from t_frame_pushrecord where ");
		builder.appendIn("fid", ids.toArray());
		builder.append(" and freceived = '1' ");
		// Builds a map from message id to the set of users with a received record. Ids without
		// such records get no key, and an empty input returns an immutable empty map.
		return DB.query(DBRoute.of("sys"), builder, rs -> {
			Map<String, Set<Long>> map = new HashMap<>(ids.size());
			while (rs.next()) {
				long userId = rs.getLong("freceiver");
				String pk = rs.getString("fid");
				map.putIfAbsent(pk, new HashSet<>());
				map.get(pk).add(userId);
			}
			return map;
		});
	}

}
