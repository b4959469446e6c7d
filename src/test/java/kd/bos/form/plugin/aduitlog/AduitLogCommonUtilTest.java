/*
 * Checks how stored audit-log values become display text. Each test calls getDisplayVal through
 * display(), passing a data version, a stored value, a property of the fixture bill and the bill
 * type. Combo codes become item captions and booleans become 是/否. Base-data references written as
 * id:N become number/name of the stored row, and unknown codes or ids come back as given. setUp
 * registers a fresh bill and two org rows before each test, and tearDown clears the store and
 * caches, so properties one test adds to the bill never reach the next.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

class AduitLogCommonUtilTest {
    private MainEntityType bill;

    @BeforeEach
    void setUp() {
        bill = AuditLogFixture.setUp();
        AuditLogFixture.org(7L, "ORG7", "Head office");
        AuditLogFixture.org(8L, "ORG8", "Branch");
    }

    @AfterEach
    void tearDown() {
        AuditLogFixture.reset();
    }

    /**
     * Looks the property up on the current bill by key, so properties a test adds with
     * bill.addProperty are found as well.
     */
    private Object display(String version, Object value, String field) {
        return AduitLogCommonUtil.getDisplayVal(version, value, bill.findProperty(field), bill);
    }

    @Test
    void comboBooleanAndBaseDataValuesShowTheirCaptions() {
        assertEquals("Audited", display("1", "B", "status"));
        // Z is neither of the combo codes A and B, so the raw code comes back.
        assertEquals("Z", display("1", "Z", "status"));
        // Both the text true and the digit 0 are read as booleans.
        assertEquals("是", display("1", "true", "flag"));
        assertEquals("否", display("1", "0", "flag"));
        // id:7 resolves to the org saved in setUp and is shown as number/name; id:x has no numeric
        // id and is returned unchanged.
        assertEquals("ORG7/Head office", display("1", "id:7", "org"));
        assertEquals("id:x", display("1", "id:x", "org"));
        // without a data version the stored value is shown as it is
        assertEquals("B", display(null, "B", "status"));
    }

    @Test
    void multiBaseDataAndAdminDivisionValuesAreLookedUp() {
        // The multi-select property needs an item type whose fbasedataid points at bos_org. Each
        // id in the semicolon-separated value is resolved on its own, and the captions are joined
        // with ';'.
        DynamicObjectType item = new DynamicObjectType("al_test_bill_orgs");
        item.addProperty(new BasedataProp("fbasedataid", EntityMetadataCache.getDataEntityType("bos_org")));
        bill.addProperty(new MulBasedataProp("orgs", item));
        assertEquals("ORG7/Head office;ORG8/Branch", display("1", "id:7;id:8", "orgs"));

        // The division type refers to itself through parent and country. Hangzhou (3), with parent
        // Zhejiang (2) and country China (1), is expected to render as country/parent/name.
        MainEntityType division = new MainEntityType("bd_admindivision");
        division.addProperty(new TextProp("name"));
        division.addProperty(new BasedataProp("parent", division));
        division.addProperty(new BasedataProp("country", division));
        DynamicObject china = division(division, 1L, "China", null, null);
        DynamicObject zhejiang = division(division, 2L, "Zhejiang", null, china);
        division(division, 3L, "Hangzhou", zhejiang, china);
        bill.addProperty(new AdminDivisionProp("region"));
        assertEquals("China/Zhejiang/Hangzhou", display("1", "id:3", "region"));
    }

    /**
     * Saves one division row under the given id so that a lookup of id:N can find it; a null
     * parent or country leaves that link empty.
     */
    private static DynamicObject division(MainEntityType type, long id, String name, DynamicObject parent, DynamicObject country) {
        DynamicObject row = new DynamicObject(type);
        row.setPkValue(id);
        row.set("name", name);
        row.set("parent", parent);
        row.set("country", country);
        return MemoryStore.save(row);
    }
}
