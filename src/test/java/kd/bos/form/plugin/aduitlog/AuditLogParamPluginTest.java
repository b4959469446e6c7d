/*
 * Checks that the audit log parameter form sets the upper bound of its maxamount field from a
 * tenant-level system property. Each case stores a tenant value, opens a bare view with the
 * plugin, and reads back the property's max, its data scope and the control metadata sent to the
 * client.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.session.SystemPropertyUtils;

class AuditLogParamPluginTest {
    private static final String KEY = "aduitlog.max.field.number";

    @AfterEach
    void reset() {
        // Clears the tenant property after each test so a value set by one case does not leak into
        // the next.
        SystemPropertyUtils.setProptyByTenant(KEY, null, RequestContext.get().getTenantId());
    }

    /**
     * Returns the max the plugin chose for the given tenant value, after checking that the data
     * scope "(0,max]" and the control's max item agree with it.
     */
    private static int maxFor(String tenantValue) {
        SystemPropertyUtils.setProptyByTenant(KEY, tenantValue, RequestContext.get().getTenantId());
        MainEntityType type = new MainEntityType("bos_auditlogparam");
        IntegerProp maxamount = type.addProperty(new IntegerProp("maxamount"));
        AbstractFormView view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(type));
        view.addPlugin(new AuditLogParamPlugin());
        view.open();
        int max = maxamount.getMax().intValue();
        assertEquals(String.format("(0,%d]", max), maxamount.getDataScope());
        assertEquals(Collections.singletonMap("item", Collections.singletonMap("max", max)), view.getControlMetadata("maxamount"));
        return max;
    }

    @Test
    void theTenantMaximumIsClampedToOneToTwoHundred() {
        assertEquals(150, maxFor("150"));
        // A value beyond the long range still yields the top bound of 200 rather than failing.
        assertEquals(200, maxFor("999999999999999999999"));
        // Zero and non-numeric text both fall back to 100, so 100 is the default and 0 is not
        // taken as a bound.
        assertEquals(100, maxFor("0"));
        assertEquals(100, maxFor("abc"));
    }
}
