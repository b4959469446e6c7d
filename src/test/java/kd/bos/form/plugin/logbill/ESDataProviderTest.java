/*
 * Checks ESDataProvider over three log rows kept in MemoryStore: ann/save at 10 s with org 1,
 * bob/audit at 20 s with org 2, and dan/save at 30 s with org 4. setUp registers the entity type,
 * saves the rows and builds one form view. provider() then gives each test a fresh provider bound
 * to that view and type, with the list fields asked for. The tests cover the default elastic path,
 * the path taken when the static enableES is false, and how query errors are reported on the view.
 */
package kd.bos.form.plugin.logbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.orm.query.QFilter;

class ESDataProviderTest {
    /**
     * Used by both log() and provider(), and rebuilt before each test.
     */
    private MainEntityType logType;
    private AbstractFormView view;

    @BeforeEach
    void setUp() {
        logType = new MainEntityType("bos_log_test");
        logType.addProperty(new TextProp("username"));
        logType.addProperty(new TextProp("opname"));
        logType.addProperty(new DateTimeProp("opdate"));
        logType.addProperty(new LongProp("orgid"));
        EntityMetadataCache.register(logType);
        log("ann", "save", 10, 1L);
        log("bob", "audit", 20, 2L);
        log("dan", "save", 30, 4L);
        // Notices raised by a provider land on this view, which the error test reads back.
        view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(logType));
    }

    @AfterEach
    void tearDown() {
        // enableES is static and the elastic switch is kept per tenant and account, so both are
        // put back here. Otherwise a test that flips one would change the path taken by the tests
        // after it.
        ESDataProvider.enableES = true;
        MCApi.setEnableElastic(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), false);
        MemoryStore.clear();
        EntityMetadataCache.clear();
        AbstractFormView.clearViews();
    }

    private void log(String user, String operation, int second, long org) {
        DynamicObject row = new DynamicObject(logType);
        row.set("username", user);
        row.set("opname", operation);
        // Seconds are turned into epoch milliseconds, so 20 becomes 20_000 ms, matching the dates
        // the tests pass in.
        row.set("opdate", new Date(second * 1000L));
        row.set("orgid", org);
        MemoryStore.save(row);
    }

    private ESDataProvider provider(String... fields) {
        ESDataProvider provider = new ESDataProvider(view);
        provider.setEntityType(logType);
        List<ListField> listFields = new ArrayList<>();
        for (String field : fields) {
            listFields.add(new ListField(field));
        }
        provider.setListFields(listFields);
        return provider;
    }

    private static List<String> users(List<DynamicObject> rows) {
        List<String> users = new ArrayList<>();
        rows.forEach(row -> users.add(row.getString("username")));
        return users;
    }

    @Test
    void rowsInTheOrderAskedAndCountsFollowTheDateRangeWithTheWholeEndSecond() {
        ESDataProvider provider = provider("username", "opdate");
        // The range 20_000 to 29_000 ms holds bob only. Even with the end taken as the whole
        // second 29, dan at 30_000 stays outside.
        provider.setStartDate(new Date(20_000L));
        provider.setEndDate(new Date(29_000L));
        assertEquals(List.of("bob"), users(provider.getData(0, 10)));
        // Moving the end to 30_000 takes in dan, and the descending opdate order puts him before
        // bob.
        provider.setEndDate(new Date(30_000L));
        provider.setOrderByExpr("opdate desc");
        assertEquals(List.of("dan", "bob"), users(provider.getData(0, 10)));
        provider.addQFilters(new QFilter("opname", "=", "save"));
        // The save filter leaves only dan inside 20 to 30 s, so both counts are 1.
        assertEquals(1, provider.getRealCount());
        assertEquals(1, provider.getMaxCount());
    }

    @Test
    void fuzzySearchOrsEveryFieldWithEveryValue() {
        ESDataProvider provider = provider("username");
        // One search entry has two fields and two values. ann and dan contain "an" in username,
        // and bob's opname "audit" contains "dit", so every row matches.
        provider.setSearch("[{\"fieldName\":[\"username\",\"opname\"],\"value\":[\"an\",\"dit\"]}]");
        assertEquals(List.of("ann", "bob", "dan"), users(provider.getData(0, 10)));
        assertEquals(3, provider.getBillDataCount());
    }

    @Test
    void theSqlPathOrdersCountsAndSumsWithTheLastBuilder() {
        // Takes the non-elastic path; tearDown sets the flag back to true.
        ESDataProvider.enableES = false;
        ESDataProvider provider = provider("username", "orgid");
        provider.setOrderByExpr("opdate desc");
        // A start of 15_000 ms drops ann, leaving bob and dan, which the descending order returns
        // as dan, bob.
        provider.setStartDate(new Date(15_000L));
        assertEquals(List.of("dan", "bob"), users(provider.getData(0, 10)));
        assertEquals(2, provider.getRealCount());
        List<SummaryResult> sums = provider.getSummaryResults();
        assertEquals("orgid", sums.get(0).getFieldName());
        // The sum covers the orgid list field over the two rows: 2 + 4 = 6.
        assertEquals(new BigDecimal(6), sums.get(0).getSumValue());
        // Turning elastic on for the current tenant and account makes the summaries of the same
        // provider empty.
        MCApi.setEnableElastic(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), true);
        assertEquals(Collections.emptyList(), provider.getSummaryResults());
    }

    @Test
    void logStoreErrorsAreShownOnTheFormInsteadOfThrown() {
        // A list field the type lacks gives no rows and posts "Elastic Error" on the view rather
        // than throwing.
        ESDataProvider provider = provider("username", "nosuchfield");
        assertEquals(0, provider.getData(0, 10).size());
        assertEquals("Elastic Error", view.getLastNotice("errmessage"));
        ESDataProvider tooDeep = provider("username");
        // An offset of 10_000 plus a page size of 50 gives 10050, above the window of 10000. The
        // result is no rows and a tip naming both numbers.
        assertEquals(0, tooDeep.getData(10_000, 50).size());
        assertEquals("Result window is too large: 10050 > 10000", view.getLastNotice("tip"));
        tooDeep.addQFilters(new QFilter("nosuchfield", "=", 1));
        // A count with a filter on an unknown field gives 0 rather than an exception.
        assertEquals(0, tooDeep.getRealCount());
    }
}
