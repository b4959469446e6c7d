/*
 * Checks that the batch collector returns one row of push-record counts for each enabled message
 * that has records, tagged with the table name and the business scene.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


class MessagePushDataCollectServiceImplTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /**
     * Inserts a push record of the message for user 7, then sets its ack, read-detail and ignore
     * flags through the record's key, so each call adds exactly one record.
     */
    private static void pushed(String messageId, boolean ack, boolean readDetail, boolean ignore) {
        MessageData data = new MessageData();
        data.setPkId(messageId);
        long record = new PushMessageDao().insertPushRecord(7L, data);
        new PushMessageDao().updateRecordStatus(String.valueOf(record), ack, readDetail, ignore);
    }

    @Test
    void oneRowOfCountsPerActiveMessageWithRecords() {
        PushTestHost.message("4001", "1", false, null, "f", "o", "a");
        PushTestHost.message("4002", "1", false, null, "f", "o", "a");
        PushTestHost.message("4003", "1", false, null, "f", "o", "a");
        PushTestHost.message("1", "1", false, null, "f", "o", "a");
        // Of the four messages, 4002 gets no records, 4003 is disabled before its record is added,
        // and message 1 stays enabled with a record yet is expected to give no row.
        new PushMessageDao().disableMessageEntity(Collections.singletonList("4003"));
        pushed("4001", true, true, false);
        pushed("4001", false, true, true);
        pushed("4001", false, false, false);
        pushed("4003", true, true, false);
        pushed("1", true, true, false);

        List<Map<String, Object>> rows = new MessagePushDataCollectServiceImpl().collectBatchData();
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals("4001", row.get("stringExt1"));
        assertEquals("t_frame_oppushmsg", row.get("table_name"));
        assertEquals("msgstatus", row.get("business_scene"));
        // Message 4001 has three records with (ack, read, ignore) true-true-false, false-true-true
        // and false-false-false: 3 records, 1 acknowledged, 2 read in detail and 1 ignored.
        assertEquals(3L, row.get("numExt1"));
        assertEquals(1L, row.get("numExt2"));
        assertEquals(2L, row.get("numExt3"));
        assertEquals(1L, row.get("numExt4"));
    }
}
