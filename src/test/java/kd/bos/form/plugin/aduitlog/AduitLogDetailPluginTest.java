/*
 * Exercises the single-log detail dialog, opened with the log's primary key in pkId, against a
 * change JSON. In it, each field carries an old value o and a new value n, and added rows carry f
 * set to '+'. Each grid level lists fields and entries with the status 修改 (modified) or 新增
 * (added). Clicking a row marked '>' opens the next level, and the labels bill and entryentityline
 * lead back up. The tests also check the issame box, the next column's visibility and the key each
 * row keeps after going back.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;

class AduitLogDetailPluginTest {
    static final String CHANGE = "{\"v\":\"1\",\"status\":{\"c\":\"Status\",\"o\":\"A\",\"n\":\"B\"},\"billname\":{\"c\":\"Bill name\",\"o\":\"x\",\"n\":\"x\"},"
            + "\"entryentity\":[{\"c\":\"Lines.2\",\"k\":\"12\",\"qty\":{\"c\":\"Qty\",\"o\":1,\"n\":2},\"material\":{\"c\":\"Material\",\"o\":\"m\",\"n\":\"m\"},"
            + "\"subentryentity\":[{\"c\":\"Sub lines.1\",\"k\":\"21\",\"f\":\"+\",\"remark\":{\"c\":\"Remark\",\"o\":\"\",\"n\":\"late\"}}],"
            + "\"notes\":[{\"c\":\"Notes.1\",\"k\":\"31\",\"note\":{\"c\":\"Note\",\"o\":\"a\",\"n\":\"b\"}}]},"
            + "{\"c\":\"Lines.3\",\"k\":\"13\",\"f\":\"+\",\"qty\":{\"c\":\"Qty\",\"o\":\"\",\"n\":5},\"material\":{\"c\":\"Material\",\"o\":\"\",\"n\":\"\"}}]}";
    private AbstractFormView view;
    private TreeEntryGrid grid;

    @BeforeEach
    void open() {
        AuditLogFixture.setUp();
        kd.bos.dataentity.entity.DynamicObject log = AuditLogFixture.log("1001", "ann", new Date(), ",status,billname,entryentity.qty,", CHANGE);
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString("Test bill"));
        // The bill label is expected to show the caption put into the form metadata cache under
        // the bill number; tearDown clears that cache.
        FormMetadataCache.putFormConfig(AuditLogFixture.BILL, config);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("pkId", log.getPkValue().toString());
        view = AuditLogFixture.drillForm("bos_aduit_log_detail", parameter, new AduitLogDetailPlugin());
        grid = view.getControl("treeentryentity");
    }

    @AfterEach
    void tearDown() {
        FormMetadataCache.clear();
        AuditLogFixture.reset();
    }

    private List<String> rows() {
        return AuditLogFixture.drillRows(view);
    }

    private void drill(int row) {
        grid.entryRowClick(row);
    }

    @Test
    void theHeaderLevelListsFieldsAndEntries() {
        assertEquals("Test bill", view.getControlMetadata("bill").get("text").toString());
        // Status codes show through their combo captions, A as Saved and B as Audited, because the
        // log carries data version 1.
        assertEquals(List.of("● 修改 status Status Saved | Audited", "● 修改 billname Bill name x | x",
                "● 修改 entryentity Lines null | null >"), rows());
        grid.bindData(null);
        assertEquals("#55A0F5", grid.getCellStyle().get(0).getForeColor());
        // At the top level the next column is expected to be visible.
        assertEquals(true, view.getVisible("next"));
    }

    @Test
    void drillingDownReachesEntryRowsTheirFieldsAndSubEntries() {
        drill(2);
        assertEquals(List.of("● 修改 entryentity.2 Lines.2 null | null >", "● 新增 entryentity.3 Lines.3 null | null >"), rows());
        assertEquals(true, view.getVisible("l1"));
        drill(0);
        // fields first (in the change JSON's order), then the row's sub-entries
        assertEquals(Set.of("● 修改 null Qty 1 | 2", "● 修改 null Material m | m"), new HashSet<>(rows().subList(0, 2)));
        assertEquals(List.of("● 新增 entryentity.2.subentryentity Sub lines null | null >", "● 新增 entryentity.2.notes Notes null | null >"),
                rows().subList(2, 4));
        drill(2);
        assertEquals(List.of("● 新增 entryentity.2.subentryentity.1 Sub lines.1 null | null >"), rows());
        drill(0);
        // The remark's old value is an empty string in the JSON but shows as null, next to the new
        // value late.
        assertEquals(List.of("● 新增 null Remark null | late"), rows());
        grid.bindData(null);
        // On this lowest level the added row is green #26B175, and the next column is hidden.
        assertEquals("#26B175", grid.getCellStyle().get(0).getForeColor());
        assertEquals(false, view.getVisible("next"));
    }

    @Test
    void theIsSameBoxKeepsOnlyChangedRowsAndClearingItRestoresThem() {
        drill(2);
        drill(0);
        // With issame true, the unchanged material row (m | m) is dropped, while the changed qty
        // row and both sub-entry rows stay.
        view.getModel().setValue("issame", true);
        assertEquals(List.of("● 修改 null Qty 1 | 2", "● 新增 entryentity.2.subentryentity Sub lines null | null >",
                "● 新增 entryentity.2.notes Notes null | null >"), rows());
        view.getModel().setValue("issame", false);
        assertEquals(4, rows().size());
    }

    @Test
    void onAnAddedRowTheIsSameBoxKeepsTheFieldsFilledFromBlank() {
        drill(2);
        drill(1);
        view.getModel().setValue("issame", true);
        assertEquals(List.of("● 新增 null Qty null | 5"), rows());
    }

    @Test
    void goingBackToTheEntryRowKeepsEachSubEntryItsOwnKey() {
        drill(2);
        drill(0);
        // Row 3 is the notes container; its single row opens as notes.1 with the modified status.
        drill(3);
        assertEquals(List.of("● 修改 entryentity.2.notes.1 Notes.1 null | null >"), rows());
        view.click("entryentityline");
        // each sub-entry row has its own key, not that of the last visited one (entryentity.2.notes)
        assertEquals(List.of("entryentity.2.subentryentity", "entryentity.2.notes"),
                List.of(rowKey(2), rowKey(3)));
        // the row's fields keep the row's own status, and the same-values box still restores them
        assertEquals(Set.of("● 修改 null Qty 1 | 2", "● 修改 null Material m | m"), new HashSet<>(rows().subList(0, 2)));
        view.getModel().setValue("issame", true);
        view.getModel().setValue("issame", false);
        assertEquals(4, rows().size());
        view.click("bill");
        // each request starts with the modified label: the last level's added rows don't leak up
        assertEquals(List.of("● 修改 status Status Saved | Audited", "● 修改 billname Bill name x | x",
                "● 修改 entryentity Lines null | null >"), rows());
    }

    @Test
    void aModifiedRowAfterAnAddedOneIsListedAndOpenedAsModified() {
        String change = "{\"v\":\"1\",\"entryentity\":[{\"c\":\"Lines.3\",\"k\":\"13\",\"f\":\"+\",\"qty\":{\"c\":\"Qty\",\"o\":\"\",\"n\":5}},"
                + "{\"c\":\"Lines.2\",\"k\":\"12\",\"qty\":{\"c\":\"Qty\",\"o\":1,\"n\":2}}]}";
        FormShowParameter parameter = new FormShowParameter();
        // Here the added line comes first in the JSON, and the modified line after it must still
        // be listed and opened as 修改.
        parameter.setCustomParam("pkId", AuditLogFixture.log("1002", "ann", new Date(), ",entryentity.qty,", change).getPkValue().toString());
        view = AuditLogFixture.drillForm("bos_aduit_log_detail", parameter, new AduitLogDetailPlugin());
        grid = view.getControl("treeentryentity");
        drill(0);
        assertEquals(List.of("● 新增 entryentity.3 Lines.3 null | null >", "● 修改 entryentity.2 Lines.2 null | null >"), rows());
        drill(1);
        assertEquals(List.of("● 修改 null Qty 1 | 2"), rows());
    }

    /**
     * Reads the key column of the given grid row straight from the dialog model.
     */
    private String rowKey(int row) {
        return view.getModel().getEntryEntity("treeentryentity").get(row).getString("key");
    }
}
