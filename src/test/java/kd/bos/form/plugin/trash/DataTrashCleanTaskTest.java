/*
 * Checks that the trash cleaning task deletes only trash rows older than the keep days set for the
 * demo bill. With 7 keep days, the row deleted 8 days ago goes and the row deleted 6 days ago
 * stays. reset runs after each test because the store and caches are static.
 */
package kd.bos.form.plugin.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.service.operation.trash.DataTrashService;

class DataTrashCleanTaskTest {
    @AfterEach
    void tearDown() {
        TrashFixture.reset();
    }

    @Test
    void removesOnlyTrashOlderThanTheEntitysKeepDays() {
        TrashFixture.register();
        DelParameter parameter = new DelParameter();
        parameter.setKeepDays(7);
        DataTrashService.putDelParameter(TrashFixture.BILL, parameter);
        // Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000. Since day is a long, 8 * day is
        // computed as a long.
        long day = 24L * 3600L * 1000L;
        TrashFixture.trash("old", new Date(System.currentTimeMillis() - 8 * day));
        Object recent = TrashFixture.trash("recent", new Date(System.currentTimeMillis() - 6 * day));

        new DataTrashCleanTask().execute(RequestContext.get(), Collections.emptyMap());

        assertEquals(1, MemoryStore.query(DataTrashService.TRASH_ENTITY).size());
        assertEquals("recent", MemoryStore.get(DataTrashService.TRASH_ENTITY, recent).getString("number"));
    }
}
