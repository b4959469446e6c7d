/*
 * Sets the upper bound of the "maxamount" integer field when new parameter data is created. The
 * bound comes from a tenant system property, clamped to the range 1 to 200, with 100 as the
 * fallback. It is applied both to the field's property (data scope and maximum) and, through a
 * control metadata update of the form {item:{max}}, to the control itself.
 */
package kd.bos.form.plugin.aduitlog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

public class AuditLogParamPlugin extends AbstractFormPlugin {

    private static final String AUDIT_LOG_MAX_FIELD_NUMBER = "aduitlog.max.field.number";
    // 默认记录审计日志字段个数：100
    private static final int DEFAULT_MAX = 100;
    // 记录审计日志字段个数最大值
    private static final int MAX = 200;
    private static final String KEY_MAX = "max";
    private static final String KEY_ITEM = "item";
    private static final String CONTROL_ITEM_KEY = "maxamount";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认100，如果配置了配置项就应该以配置项为准， 最大值为200
        int max = getMax();
        FieldEdit fieldEdit = (FieldEdit)this.getView().getControl(CONTROL_ITEM_KEY);
        IntegerProp integerProp = (IntegerProp)fieldEdit.getProperty();
        // For example, a max of 150 gives the range "(0,150]", which excludes zero.
        integerProp.setDataScope(String.format("(0,%d]", max));
        integerProp.setMax(BigDecimal.valueOf(max));

        Map<String, Object> fieldMap = new HashMap<>(16);
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put(KEY_MAX, max);
        fieldMap.put(KEY_ITEM, itemMap);

		this.getView().updateControlMetadata(CONTROL_ITEM_KEY, fieldMap);
    }

    // 获取记录审计日志字段个数的最大值
    private int getMax() {
        RequestContext requestContext = RequestContext.get();
        // With no request context or tenant, the default of 100 is used without reading the
        // property.
        if (requestContext == null || StringUtils.isEmpty(requestContext.getTenantId())) {
            return DEFAULT_MAX;
		}

        String maxValue = SystemPropertyUtils.getProptyByTenant(AUDIT_LOG_MAX_FIELD_NUMBER,
				requestContext.getTenantId());
        if (!StringUtils.isNumberString(maxValue)) {
        	return DEFAULT_MAX;
		}

        // BigInteger lets very long digit strings be compared without int overflow. Above 200
        // gives 200, zero or below gives 100, and otherwise the value is used, so "150" gives 150.
        BigInteger bigValue = new BigInteger(maxValue);
		if (bigValue.compareTo(BigInteger.valueOf(MAX)) > 0) {
        	return MAX;
		} else if (bigValue.compareTo(BigInteger.ZERO) <= 0) {
        	return DEFAULT_MAX;
        } else {
        	return bigValue.intValue();
        }


    }

}
