/*
 * Scheduled task that runs the same trace-log search as the form plugin and stores every resulting
 * block in the t_thread_trace_log table. Unlike the form, it applies no count threshold, so all
 * blocks are kept. The task parameters index, keyword, limit and size must all be present, because
 * each is read with toString, and limit and size must be integers. The rows are written in one
 * batch on the log database route.
 */
package kd.bos.form.plugin.diagnostic;

import dm.jdbc.util.IDGenerator;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class RedisThreadTraceSchedule extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String index = map.get("index").toString();
        String keyword = map.get("keyword").toString();
        int limit = Integer.parseInt(map.get("limit").toString());
        int size = Integer.parseInt(map.get("size").toString());
        try {
            // The page size comes from the task parameters here instead of the helper's default of
            // 200. An IOException is rethrown unchecked and fails the run.
            List<Map<String, Object>> logList = RedisThreadTraceHelper.queryData(index, keyword, limit, size);
            insertLog(logList);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one twelve-value parameter row per entry, in column order, and sends all of them in a
     * single executeBatch call.
     */
    private void insertLog(List<Map<String, Object>> logList) {
        String sql = "insert into t_thread_trace_log(fid,fkey,findex,finstanceid,fxaxis,fappname,fassisttype,fmessage,fsummary,fredismax,fdbmax,ftimestamp)values(?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> paramsList = new ArrayList<>(logList.size());
        for (Map<String, Object> log : logList) {
            SqlParameter[] params = new SqlParameter[12];
            // The primary key is generated here, not taken from the hit, so running again over the
            // same hits inserts them again under new ids.
            params[0] = new SqlParameter("fid", Types.BIGINT, IDGenerator.generate());
            params[1] = new SqlParameter("fkey", Types.VARCHAR, log.get("key"));
            params[2] = new SqlParameter("findex", Types.VARCHAR, log.get("index"));
            params[3] = new SqlParameter("finstanceid", Types.VARCHAR, log.get("instanceId"));
            params[4] = new SqlParameter("fxaxis", Types.VARCHAR, log.get("xAxis"));
            params[5] = new SqlParameter("fappname", Types.VARCHAR, log.get("appName"));
            params[6] = new SqlParameter("fassisttype", Types.VARCHAR, log.get("assistType"));
            // The message is bound as a CLOB because a block has no length bound, while the
            // summary is cut to its first 2000 characters.
            params[7] = new SqlParameter("fmessage", Types.CLOB, log.get("message"));
            String summary = log.get("summary").toString();
            params[8] = new SqlParameter("fsummary", Types.VARCHAR, summary.length() > 2000 ? summary.substring(0, 2000) : summary);
            params[9] = new SqlParameter("fredismax", Types.BIGINT, log.get("redismax"));
            params[10] = new SqlParameter("fdbmax", Types.BIGINT, log.get("dbmax"));
            // The timestamp field must be epoch milliseconds, as a number or as numeric text, or
            // parseLong throws and no rows are inserted.
            params[11] = new SqlParameter("ftimestamp", Types.TIMESTAMP, new Timestamp(Long.parseLong(log.get("timestamp").toString())));
            paramsList.add(params);
        }
        DB.executeBatch(DBRoute.log, sql, paramsList);
    }
}
