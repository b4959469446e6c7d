package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;

class AduitLogDataCompasisonPluginTest {
    private static final String OLDER = "{\"v\":\"1\",\"status\":{\"c\":\"Status\",\"n\":\"A\"},\"billname\":{\"c\":\"Bill name\",\"n\":\"x\"},"
            + "\"entryentity\":[{\"c\":\"Lines.1\",\"k\":\"11\",\"qty\":{\"c\":\"Qty\",\"n\":1},\"material\":{\"c\":\"Material\",\"n\":\"m\"}},"
            + "{\"c\":\"Lines.2\",\"k\":\"12\",\"qty\":{\"c\":\"Qty\",\"n\":2},\"subentryentity\":[{\"c\":\"Sub lines.1\",\"k\":\"21\",\"remark\":{\"c\":\"Remark\",\"n\":\"r\"}}]}]}";
    private static final String NEWER = "{\"v\":\"1\",\"status\":{\"c\":\"Status\",\"n\":\"B\"},\"billname\":{\"c\":\"Bill name\",\"n\":\"x\"},"
            + "\"entryentity\":[{\"c\":\"Lines.1\",\"k\":\"11\",\"qty\":{\"c\":\"Qty\",\"n\":1}},"
            + "{\"c\":\"Lines.2\",\"k\":\"12\",\"qty\":{\"c\":\"Qty\",\"n\":3},\"subentryentity\":[{\"c\":\"Sub lines.1\",\"k\":\"21\",\"remark\":{\"c\":\"Remark\",\"n\":\"r\"}}]},"
            + "{\"c\":\"Lines.3\",\"k\":\"13\",\"qty\":{\"c\":\"Qty\",\"n\":5}}]}";
    private AbstractFormView view;
    private TreeEntryGrid grid;

    @BeforeEach
    void open() {
        AuditLogFixture.setUp();
        DynamicObject older = AuditLogFixture.log("1001", "ann", new Timestamp(1_000_000L), ",status,", OLDER);
        DynamicObject newer = AuditLogFixture.log("1001", "bob", new Timestamp(2_000_000L), ",status,", NEWER);
        FormShowParameter parameter = new FormShowParameter();
        // The keys are passed older first, yet the headers checked below put the newer log in bv
        // and the older one in av.
        parameter.setCustomParam("selectRows", List.of(older.getPkValue(), newer.getPkValue()));
        view = AuditLogFixture.drillForm("al_data_compasison", parameter, new AduitLogDataCompasisonPlugin());
        grid = view.getControl("treeentryentity");
    }

    @AfterEach
    void tearDown() {
        AuditLogFixture.reset();
    }

    private List<String> rows() {
        return AuditLogFixture.drillRows(view);
    }

    @Test
    void theTwoLogsAreComparedFieldByFieldNewerFirst() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Headers are operation times formatted to the second, so the 2,000,000 ms log heads bv
        // and the 1,000,000 ms log heads av.
        assertEquals(new LocaleString(format.format(new Timestamp(2_000_000L))), grid.getColumnProperty("bv", "header"));
        assertEquals(new LocaleString(format.format(new Timestamp(1_000_000L))), grid.getColumnProperty("av", "header"));
        assertEquals("Test bill", view.getControlMetadata("bill").get("text").toString());
        // Entry rows have no value of their own, so bv and av stay null and next is '>'. 不同 marks
        // differing values and 相同 equal ones.
        assertEquals(List.of("● 不同 status Status B | A", "● 相同 billname Bill name x | x", "-- entryentity Lines null | null >"), rows());
        grid.bindData(null);
        // After binding, the differing row is expected in blue #55A0F5 and the equal row in green
        // #26B175.
        assertEquals("#55A0F5", grid.getCellStyle().get(0).getForeColor());
        assertEquals("#26B175", grid.getCellStyle().get(1).getForeColor());
    }

    @Test
    void drillingDownComparesEntryRowsAndSubEntryRows() {
        grid.entryRowClick(2);
        assertEquals(List.of("-- entryentity.1 Lines.1 null | null >", "-- entryentity.2 Lines.2 null | null >",
                "-- entryentity.3 Lines.3 null | null >"), rows());
        grid.entryRowClick(1);
        assertEquals(List.of("● 不同 null Qty 3 | 2", "-- entryentity.2.subentryentity Sub lines null | null >"), rows());
        grid.entryRowClick(1);
        assertEquals(List.of("-- entryentity.2.subentryentity.1 Sub lines.1 null | null >"), rows());
        grid.entryRowClick(0);
        assertEquals(List.of("● 相同 null Remark r | r"), rows());
        // Clicking the bill label goes back to the top level, which again has three rows.
        view.click("bill");
        assertEquals(3, rows().size());
        // a field only the older log has differs from nothing
        grid.entryRowClick(2);
        grid.entryRowClick(0);
        assertEquals(List.of("● 相同 null Qty 1 | 1", "● 不同 null Material null | m"), rows());
    }

    @Test
    void theIsSameBoxHidesEqualFields() {
        // Setting issame to true drops the equal billname row but keeps the entry row; setting it
        // back to false restores all three rows.
        view.getModel().setValue("issame", true);
        assertEquals(List.of("● 不同 status Status B | A", "-- entryentity Lines null | null >"), rows());
        view.getModel().setValue("issame", false);
        assertEquals(3, rows().size());
    }
}
