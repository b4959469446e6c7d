// Stand-in for the host platform: one property of a flex field, read from a bos_flexproperty row; its display style and manual data type are the JSON texts the row holds.
package kd.bos.entity.flex;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Holds one flex property's settings as filled from a store row; the display style and the manual
 * data type are parsed from JSON text on each call, so every call builds a new object.
 */
public class FlexProperty {
    private String number;
    private String flexField;
    private LocaleString name;
    private String valueType;
    private String valueSource;
    private String assistantType;
    private String dispProps;
    private long orgFunc;
    private String orgFuncNumber;
    private String dataType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getAssistantType() {
        return assistantType;
    }

    public void setAssistantType(String assistantType) {
        this.assistantType = assistantType;
    }

    public void setDispProps(String dispProps) {
        this.dispProps = dispProps;
    }

    public long getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(long orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFuncNumber() {
        return orgFuncNumber;
    }

    public void setOrgFuncNumber(String orgFuncNumber) {
        this.orgFuncNumber = orgFuncNumber;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The display style of base data and assistant data properties; null for a manual value. */
    public DisplayStyle getDisplayStyle() {
        return "3".equals(valueType) ? null : new DisplayStyle(dispProps);
    }

    /** The manual data type: FlexVarchar for {"type":"varchar"}, FlexDecimal otherwise. */
    @SuppressWarnings("unchecked")
    public Object getDataTypeObject() {
        Map<String, Object> map = StringUtils.isBlank(dataType) ? new HashMap<>()
                : SerializationUtils.fromJsonString(dataType, HashMap.class);
        if ("varchar".equals(map.get("type"))) {
            Object length = map.get("length");
            // A missing length gives 0; a length that is not a number throws
            // NumberFormatException.
            return new FlexVarchar(length == null ? 0 : Integer.parseInt(length.toString()));
        }
        int precision = map.get("precision") == null ? 0 : Integer.parseInt(map.get("precision").toString());
        int scale = map.get("scale") == null ? 0 : Integer.parseInt(map.get("scale").toString());
        // without a bound, the largest value the precision and scale allow
        BigDecimal limit = BigDecimal.TEN.pow(Math.max(precision - scale, 0)).subtract(BigDecimal.ONE.movePointLeft(scale));
        // With precision 5 and scale 2, limit is 10^3 minus 0.01, which is 999.99, so max defaults
        // to 999.99 and min to -999.99.
        BigDecimal max = map.get("max") == null ? limit : new BigDecimal(map.get("max").toString());
        BigDecimal min = map.get("min") == null ? limit.negate() : new BigDecimal(map.get("min").toString());
        return new FlexDecimal(precision, scale, max, min);
    }

    public enum DisplayProperty {
        Number("1"), Name("2"), NumberAndName("3"), LongNumber("4"), FullName("5"), LongNumberAndFullName("6"), OrgNumber("7");

        private final String value;

        DisplayProperty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static DisplayProperty forValue(String value) {
            for (DisplayProperty property : values()) {
                if (property.value.equals(value)) {
                    return property;
                }
            }
            // Any unknown or null value falls back to Name.
            return Name;
        }
    }

    /** A display style kept as JSON text: {"displayProperty":"2","cusDisplayProperty":"field"}. */
    public class DisplayStyle {
        /**
         * Stays Name when the text is blank or has no displayProperty.
         */
        private DisplayProperty displayProperty = DisplayProperty.Name;
        private String cusDisplayProperty;

        @SuppressWarnings("unchecked")
        public DisplayStyle(String text) {
            if (StringUtils.isNotBlank(text)) {
                Map<String, Object> map = SerializationUtils.fromJsonString(text, HashMap.class);
                if (map.get("displayProperty") != null) {
                    displayProperty = DisplayProperty.forValue(map.get("displayProperty").toString());
                }
                cusDisplayProperty = (String)map.get("cusDisplayProperty");
            }
        }

        public DisplayProperty getDisplayProperty() {
            return displayProperty;
        }

        public void setDisplayProperty(DisplayProperty displayProperty) {
            this.displayProperty = displayProperty;
        }

        public String getCusDisplayProperty() {
            return cusDisplayProperty;
        }

        public void setCusDisplayProperty(String cusDisplayProperty) {
            this.cusDisplayProperty = cusDisplayProperty;
        }

        @Override
        public String toString() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("displayProperty", displayProperty.getValue());
            map.put("cusDisplayProperty", cusDisplayProperty);
            return SerializationUtils.toJsonString(map);
        }
    }

    public static class FlexVarchar {
        private final int length;

        public FlexVarchar(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }
    }

    public static class FlexDecimal {
        private final int precision;
        private final int scale;
        private final BigDecimal max;
        private final BigDecimal min;

        public FlexDecimal(int precision, int scale, BigDecimal max, BigDecimal min) {
            this.precision = precision;
            this.scale = scale;
            this.max = max;
            this.min = min;
        }

        public int getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }

        public BigDecimal getMax() {
            return max;
        }

        public BigDecimal getMin() {
            return min;
        }
    }
}
