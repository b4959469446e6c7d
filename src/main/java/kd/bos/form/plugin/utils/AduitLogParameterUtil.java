/*
 * Passes through the two audit-log limits, the monitoring field maximum length and the audit field
 * maximum amount, from AuditLogSysParameterUtil.
 */
package kd.bos.form.plugin.utils;

import kd.bos.mservice.bizlog.util.AuditLogSysParameterUtil;

/**
 * @description 审计日志参数工具类
 */
public class AduitLogParameterUtil   {

	public static int getMonitoringFieldMaxLength() {
        return AuditLogSysParameterUtil.getMonitoringFieldMaxLength();
    }

    public static int getAuditFieldMaxAmount(){
		return AuditLogSysParameterUtil.getAuditFieldMaxAmount();
	}
	
}
