/*
 * Checks that the two audit-log limits come back as the values set in system properties: 512 for
 * the field maximum length and 50 for the field maximum amount. The properties are cleared in
 * finally so they do not leak into later tests in the same JVM.
 */
package kd.bos.form.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AduitLogParameterUtilTest {
    @Test
    void passesTheTwoLimitsThrough() {
        System.setProperty("auditlog.monitoring.field.maxlength", "512");
        System.setProperty("auditlog.audit.field.maxamount", "50");
        try {
            assertEquals(512, AduitLogParameterUtil.getMonitoringFieldMaxLength());
            assertEquals(50, AduitLogParameterUtil.getAuditFieldMaxAmount());
        } finally {
            System.clearProperty("auditlog.monitoring.field.maxlength");
            System.clearProperty("auditlog.audit.field.maxamount");
        }
    }
}
