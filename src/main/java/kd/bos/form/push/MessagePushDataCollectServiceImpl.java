/*
 * Produces daily usage statistics for push messages. loadMsgPk finds the enabled messages whose
 * active window overlaps today, getCount tallies their push records, and collectBatchData turns
 * each tally into one flat row for the data-collection service. collectData returns null, so the
 * figures come only through collectBatchData. Both queries run on the "sys" route.
 */
package kd.bos.form.push;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.service.InteTimeZone;

public class MessagePushDataCollectServiceImpl implements IDataCollectService {
    @Override
    public Map<String, Object> collectData() {
        return null;
    }

    /**
     * Emits one row per message id that has at least one push record. Ids with no records produce
     * no row, and when no message is active today the result is an empty list rather than null.
     */
    @Override
    public List<Map<String, Object>> collectBatchData() {
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        Map<String, Map<String, Object>> infos = getCount();
        for (Map.Entry<String, Map<String, Object>> it : infos.entrySet()) {
            String fId = it.getKey();
            // These casts hold because getCount writes all four keys, as Long values, the first
            // time it sees an id.
            long count = (long) it.getValue().get("size");
            long acks = (long) it.getValue().get("acks");
            long readdetails = (long) it.getValue().get("readdetails");
            long ignores = (long) it.getValue().get("ignores");

            Map<String, Object> data = new HashMap<>(8);
            data.put("table_name", "t_frame_oppushmsg");
            data.put("department", "kddm");
            data.put("business_scene", "msgstatus");
            data.put("stringExt1", fId);
            data.put("numExt1", count);
            data.put("numExt2", acks);
            data.put("numExt3", readdetails);
            data.put("numExt4", ignores);
            dataList.add(data);
        }

        return dataList;
    }

    /**
     * Start and end are the first and last instant of today's date, read from the JVM clock and
     * placed in the system time zone. A message qualifies when it starts before the end and ends
     * after the start, so one running from yesterday into tomorrow is included.
     */
    private List<String> loadMsgPk() {
        LocalDate date = LocalDate.now();
        TimeZone tz = InteTimeZone.getSysTimeZone().getTimeZone();
        Date start = Date.from(LocalDateTime.of(date, LocalTime.MIN).atZone(tz.toZoneId()).toInstant());
        Date end = Date.from(LocalDateTime.of(date, LocalTime.MAX).atZone(tz.toZoneId()).toInstant());

        SqlBuilder builder = new SqlBuilder();
        builder.append("select t1.fid from t_frame_oppushmsg t1 where t1.fenable = '1'").append("and t1.fstarttime < ? ", new Object[]{end}).append("and t1.fendtime > ? ", new Object[]{start});

        try (DataSet ds = DB.queryDataSet("MessagePushDataCollectServiceImpl", DBRoute.of("sys"), builder)) {
            List<String> pkList = new ArrayList<>(10);
            while (ds.hasNext()) {
                pkList.add(ds.next().getString("fid"));
            }
            // Removes at most one entry, the first whose id is the string "1", before the list is
            // used in the IN clause.
            pkList.remove("1");
            return pkList;
        }
    }

    private Map<String, Map<String, Object>> getCount() {
        List<String> pks = loadMsgPk();
        // Returning early means appendIn is never given an empty array.
        if (pks.isEmpty()) {
            return Collections.EMPTY_MAP;
        }

        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fack,freaddetail,fignore from t_frame_pushrecord where ").appendIn("fid", pks.toArray());

        try (DataSet ds = DB.queryDataSet("MessagePushDataCollectServiceImpl", DBRoute.of("sys"), builder)) {
            Map<String, Map<String, Object>> counts = new HashMap<>(10);
            while (ds.hasNext()) {
                Row row = ds.next();
                String fid = row.getString("fid");
                boolean fack = row.getBoolean("fack");
                boolean freaddetail = row.getBoolean("freaddetail");
                boolean fignore = row.getBoolean("fignore");

                // Each row adds 1 to size and 1 to each flag that is true. For example, three rows
                // for one id with fack true, false, true give size 3 and acks 2.
                counts.putIfAbsent(fid, new HashMap<>(4));
                Map<String, Object> info = counts.get(fid);

                long acks = (long) info.getOrDefault("acks", 0L) + (fack ? 1 : 0);
                info.put("acks", acks);

                long readdetails = (long) info.getOrDefault("readdetails", 0L) + (freaddetail ? 1 : 0);
                info.put("readdetails", readdetails);

                long ignores = (long) info.getOrDefault("ignores", 0L) + (fignore ? 1 : 0);
                info.put("ignores", ignores);

                long size = (long) info.getOrDefault("size", 0L) + 1L;
                info.put("size", size);
            }

            return counts;
        }
    }
}
