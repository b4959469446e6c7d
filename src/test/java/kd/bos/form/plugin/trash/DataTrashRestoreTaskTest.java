/*
 * Runs the restore job directly with the parameter map it reads: the ids as a JSON string plus the
 * caller's client and IP. The tests check batching, progress and context on 250 rows, and that a
 * stop requested before execute restores nothing.
 */
package kd.bos.form.plugin.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.serialization.SerializationUtils;

class DataTrashRestoreTaskTest {
    @BeforeEach
    void setUp() {
        TrashFixture.register();
    }

    @AfterEach
    void tearDown() {
        TrashFixture.reset();
    }

    /**
     * Serializes the ids to JSON under "ids" and adds the origin client and IP, which the test
     * later expects to find in the context passed to execute.
     */
    private static Map<String, Object> params(Object... ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", SerializationUtils.toJsonString(ids));
        params.put("originClient", "mobile");
        params.put("originIp", "127.0.0.2");
        return params;
    }

    @Test
    void restoresInBatchesOf100WithProgressAndTheCallersContext() {
        Object[] ids = new Object[250];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = TrashFixture.trash("B-" + i);
        }
        DataTrashRestoreTask task = new DataTrashRestoreTask();
        RequestContext context = new RequestContext();

        task.execute(context, params(ids));

        assertEquals(250, MemoryStore.query(TrashFixture.BILL).size());
        // 250 rows make three batches of 100, 100 and 50, which report 39, 79 and 99; the finished
        // run then reports 100.
        assertEquals(Arrays.asList(39, 79, 99, 100), task.getProgressSteps());
        assertTrue(task.getCustomData().isEmpty());
        // The task writes the origin client and IP from its parameters into the context it was
        // given.
        assertEquals("mobile", context.getClient());
        assertEquals("127.0.0.2", context.getLoginIP());
    }

    @Test
    void aStopRequestEndsBeforeTheNextBatch() {
        DataTrashRestoreTask task = new DataTrashRestoreTask();
        // The task is stopped before execute, so no batch runs and only the final 100 is reported.
        task.stop();
        task.execute(new RequestContext(), params(TrashFixture.trash("B-1")));
        assertTrue(MemoryStore.query(TrashFixture.BILL).isEmpty());
        assertEquals(Arrays.asList(100), task.getProgressSteps());
    }
}
