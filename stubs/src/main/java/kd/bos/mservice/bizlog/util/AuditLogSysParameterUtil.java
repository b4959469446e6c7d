// Stand-in for the host platform: the audit-log system limits, read from JVM system properties with plain defaults.
package kd.bos.mservice.bizlog.util;

public class AuditLogSysParameterUtil {
    public static int getMonitoringFieldMaxLength() {
        return Integer.getInteger("auditlog.monitoring.field.maxlength", 2000);
    }

    public static int getAuditFieldMaxAmount() {
        return Integer.getInteger("auditlog.audit.field.maxamount", 100);
    }
}
